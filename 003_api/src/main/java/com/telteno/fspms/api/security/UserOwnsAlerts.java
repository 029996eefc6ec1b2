/*
 * A runtime-retained marker for method parameters. It has no members, so any effect comes from
 * code that reads it reflectively.
 */
package com.telteno.fspms.api.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.PARAMETER } )
@Retention( RetentionPolicy.RUNTIME )
@Inherited
public @interface UserOwnsAlerts {
}
