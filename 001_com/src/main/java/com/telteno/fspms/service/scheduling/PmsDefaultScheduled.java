package com.telteno.fspms.service.scheduling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.scheduling.annotation.Scheduled;

/**
 * Default scheduled parameters for all PMS internal processes.
 * {@link org.springframework.scheduling.annotation.EnableScheduling} should be present in a configuration.
 */
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Scheduled(
        initialDelay = 5 * 60 * 1000,
        fixedRate = 30 * 60 * 1000
)
public @interface PmsDefaultScheduled {
}
