/*
 * A Spring event carrying only a domain id, which also serves as its source.
 */
package com.telteno.fspms.service.alerting

import java.io.Serializable

import org.springframework.context.ApplicationEvent

class SyslogConfigDisabledEvent(
        val domainId: Long
) : ApplicationEvent(domainId), Serializable
