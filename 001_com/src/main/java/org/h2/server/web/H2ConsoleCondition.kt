package org.h2.server.web

import com.telteno.commons.java.spring.context.BooleanSystemPropertyCondition

/**
 * Helpful to enable/disable H2 support via system property (-Dh2ConsoleEnabled=false)
 */
object H2ConsoleCondition : BooleanSystemPropertyCondition("h2ConsoleEnabled")
