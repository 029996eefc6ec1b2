/*
 * Immutable, serializable pairing of backup file settings with scheduling settings, the value
 * BackupService saves and loads.
 */
package com.telteno.fspms.api.dbbackup;

import com.telteno.fspms.api.scheduling.SchedulingConfiguration;

import java.io.Serializable;
import java.util.Objects;

public final class DbBackupConfiguration implements Serializable {

  private static final long serialVersionUID = -5467689260220410364L;

  private final DbBackupFilesConfiguration filesConfiguration;
  private final SchedulingConfiguration schedulingConfiguration;

  /**
   * Both parts are required, since a null argument throws NullPointerException here, so neither
   * getter ever returns null.
   */
  public DbBackupConfiguration(DbBackupFilesConfiguration filesConfiguration, SchedulingConfiguration schedulingConfiguration) {
    this.filesConfiguration = Objects.requireNonNull(filesConfiguration);
    this.schedulingConfiguration = Objects.requireNonNull(schedulingConfiguration);
  }

  public DbBackupFilesConfiguration getFilesConfiguration() {
    return filesConfiguration;
  }

  public SchedulingConfiguration getSchedulingConfiguration() {
    return schedulingConfiguration;
  }

}
