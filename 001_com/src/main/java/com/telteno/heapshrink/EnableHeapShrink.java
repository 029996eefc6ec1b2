package com.telteno.heapshrink;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Adds {@link HeapShrinker} to the context, which gives unused heap back to the operating system
 * when the application is idle. Needs scheduling to be enabled.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(HeapShrinker.class)
public @interface EnableHeapShrink {
}
