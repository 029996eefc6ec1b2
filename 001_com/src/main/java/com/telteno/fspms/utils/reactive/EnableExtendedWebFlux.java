package com.telteno.fspms.utils.reactive;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.web.reactive.config.EnableWebFlux;

/**
 * Enables WebFlux and imports {@link MaxRequestBodySizeResolver} and {@link LimitRequestBodySizeFilter}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
@EnableWebFlux
@Import({ MaxRequestBodySizeResolver.class, LimitRequestBodySizeFilter.class })
public @interface EnableExtendedWebFlux {
}
