/*
 * Registers this package's Spring components, such as BackupServiceImpl, through component
 * scanning.
 */
package com.telteno.fspms.service.dbbackup;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BackupConfig {
}
