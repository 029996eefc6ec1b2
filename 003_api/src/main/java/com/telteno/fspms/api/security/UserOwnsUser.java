package com.telteno.fspms.api.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 Annotate a parameter through which a user is interfacing with the PMS management API. The component
 checks that the annotated user can be managed - that it's under his domain/subdomains.
 */
@Target( { ElementType.PARAMETER } )
@Retention( RetentionPolicy.RUNTIME )
@Inherited
public @interface UserOwnsUser {
}
