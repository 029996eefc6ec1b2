/*
 * Spring application event with no fields, the same shape as the global email counterpart.
 */
package com.telteno.fspms.service.alerting

import java.io.Serializable
import org.springframework.context.ApplicationEvent

class GlobalSyslogConfigDisabledEvent : ApplicationEvent("") , Serializable
