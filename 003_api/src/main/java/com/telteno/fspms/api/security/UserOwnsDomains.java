/*
 * A runtime-retained parameter marker, placed on the domainId arguments of QuarantineService
 * methods. It carries no members.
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
public @interface UserOwnsDomains {
}
