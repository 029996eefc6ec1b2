package com.telteno.commons.java.spring.transaction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Put next to {@code @EnableTransactionManagement}: {@code @Transactional} methods then roll back on
 * checked exceptions too, not only on runtime exceptions and errors. Explicit rollbackFor and
 * noRollbackFor rules of an annotation still take precedence.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(RollbackTransactionsOnAnyExceptionConfiguration.class)
public @interface RollbackTransactionsOnAnyException {
}
