/*
 * Exposes one audit bean for domain tree operations and hands it the DbOperations bean that
 * CommonDbConfig defines.
 */
package com.telteno.fspms.config;

import com.telteno.fspms.audit.DomainTreeOperationsAudit;
import com.telteno.fspms.db.DbOperations;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AuditConfig {

    @Bean
    public DomainTreeOperationsAudit domainTreeOperationsAuditLogger(DbOperations dbOperations) {
        return new DomainTreeOperationsAudit(dbOperations);
    }
}
