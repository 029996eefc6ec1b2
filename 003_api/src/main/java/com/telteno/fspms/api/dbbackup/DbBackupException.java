/*
 * Failure declared by BackupService.backupNow, carrying only a message.
 */
package com.telteno.fspms.api.dbbackup;

import com.telteno.common.lang.FException;

public class DbBackupException extends FException {

  private static final long serialVersionUID = -1213144882052869371L;

  public DbBackupException(String message) {
    super(message);
  }
}
