/*
 * Exports annotated Spring beans as JMX MBeans, leaving out the database connection pool.
 */
package com.telteno.fspms.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

@Configuration
public class MonitoringConfig {

    @Bean
    public MBeanExporter mbeanExporter() {
        AnnotationMBeanExporter exporter = new AnnotationMBeanExporter();
        // The bean named dbConnectionPool registers its own MBeans through setRegisterMbeans(true)
        // in both database configs, so this exporter skips it.
        exporter.addExcludedBean("dbConnectionPool");
        return exporter;
    }
}
