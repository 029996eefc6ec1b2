/*
 * Immutable holder for the backup files-to-keep setting, which Jackson builds through the
 * annotated constructor.
 */
package com.telteno.fspms.api.dbbackup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public final class DbBackupFilesConfiguration implements Serializable {

  private static final long serialVersionUID = -5241333344999793678L;

  private final String filesToKeep;

  @JsonCreator
  public DbBackupFilesConfiguration(@JsonProperty("filesToKeep") String filesToKeep) {
    // The value is stored as given: null is accepted and its format is not checked.
    this.filesToKeep = filesToKeep;
  }

  public String getFilesToKeep() {
    return filesToKeep;
  }

}
