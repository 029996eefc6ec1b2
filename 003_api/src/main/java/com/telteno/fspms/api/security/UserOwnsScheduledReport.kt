/*
 * Marker annotation for value parameters, kept at runtime so it can be read reflectively; it has
 * no members.
 */
package com.telteno.fspms.api.security

import java.lang.annotation.Inherited
import kotlin.annotation.AnnotationRetention.RUNTIME
import kotlin.annotation.AnnotationTarget.VALUE_PARAMETER

@Target(VALUE_PARAMETER)
@Inherited
@Retention(RUNTIME)
annotation class UserOwnsScheduledReport
