/*
 * Declares database backup operations, all marked AdminIsRoot: an immediate or quiet backup,
 * saving and loading the backup configuration and its scheduling info, and reading the backup path
 * and whether the database is included.
 */
package com.telteno.fspms.api.dbbackup;

import com.telteno.commons.java.spring.security.AdminIsRoot;
import com.telteno.fspms.api.scheduling.SchedulingInfo;

import org.springframework.security.access.annotation.Secured;

public interface BackupService {
  @Secured("ROLE_ADMIN")
  @AdminIsRoot
  void backupNow() throws DbBackupException;

  @Secured("ROLE_ADMIN")
  @AdminIsRoot
  boolean backupQuietly();

  @Secured("ROLE_ADMIN")
  @AdminIsRoot
  void saveConfiguration(DbBackupConfiguration backupConfiguration);

  @Secured("ROLE_ADMIN")
  @AdminIsRoot
  DbBackupConfiguration loadConfiguration();

  /**
   * Unlike the other methods here, this one has no Secured role check and relies on AdminIsRoot
   * alone.
   */
  @AdminIsRoot
  SchedulingInfo loadSchedulingInfo();

  // unlike loadConfiguration, this returns only the path on the server where the backup is stored
  @Secured("ROLE_ADMIN")
  @AdminIsRoot
  String loadBackupPath();

  @Secured("ROLE_ADMIN")
  @AdminIsRoot
  boolean isDbIncludedIntoBackup();
}
