/*
 * Spring application event carrying a domain id, which also serves as its source.
 */
package com.telteno.fspms.service.alerting

import java.io.Serializable
import org.springframework.context.ApplicationEvent

class EmailConfigDisabledEvent(val domainId: Long) : ApplicationEvent(domainId), Serializable
