package com.telteno.commons.java.spring.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated method may only be called by a user with access to the root domain. Checked by
 * the AdminIsRootAnnotationAdvisor beans; it also applies when put on an interface method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AdminIsRoot {
}
