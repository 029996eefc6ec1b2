package com.telteno.fspms.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Everything that exists only on H2: the H2 database itself and the ODBC (PostgreSQL protocol)
 * access to it, whose beans carry their own conditions.
 */
@Configuration
@Conditional(H2Condition.class)
@Import(H2DbConfig.class)
@ComponentScan(basePackages = "com.telteno.fspms.db.odbc")
public class H2SpecificConfig {
}
