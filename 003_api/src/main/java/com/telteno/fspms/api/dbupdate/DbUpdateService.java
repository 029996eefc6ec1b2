package com.telteno.fspms.api.dbupdate;

import com.telteno.common.monitoring.Monitored;

import java.util.List;
import java.util.Set;

@Monitored
public interface DbUpdateService {

  /**
   * Default age in days after which an update counts as outdated.
   */
  int DEFAULT_OUTDATED_DAYS = 5;

  /**Get latest database update.
    * @throws WaitingForDbUpdatesException if there are no updates and we have to wait a bit until they are detected*/
  DbUpdate getLatestDbUpdate() throws WaitingForDbUpdatesException;

  /**Get latest Online Scanner database update info
    * @throws WaitingForDbUpdatesException if there are no updates and we have to wait a bit until they are detected*/
  DbUpdate getLatestOsaDbUpdate() throws WaitingForDbUpdatesException;

  // get list of latest (newest) Backweb database updates
  List<DbUpdate> getLatestBackwebUpdates();

  Set<DbUpdate> getLatestGuts2Updates();

  String getGuts2ServerUrl();

  int getOutdatedDays();

  void setOutdatedDays(int days);
}
