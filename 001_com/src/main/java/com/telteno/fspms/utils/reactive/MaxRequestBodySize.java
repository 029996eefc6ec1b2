/*
 * Runtime-visible method annotation that carries a maximum request body size as a String, readable
 * through reflection.
 */
package com.telteno.fspms.utils.reactive;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MaxRequestBodySize {

    /**
     * Maximum allowed size of the request body.
     */
    String value();
}
