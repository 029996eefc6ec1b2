/*
 * Reports free server disk space and whether it is running low.
 */
package com.telteno.fspms.api.monitoring;

public interface ServerDiskSpaceService {

  // 10 GB
  long RECOMMENDED_FREE_DISK_SPACE_BYTES = 10L * 1024 * 1024 * 1024;

  long getFreeDiskSpace();

  /**
   * The recommended free space constant works out to 10 × 1024³ = 10,737,418,240 bytes.
   */
  boolean isRunningOut();
}
