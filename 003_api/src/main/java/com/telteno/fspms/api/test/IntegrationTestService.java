/*
 * Groups operations used to drive and inspect the system from integration tests: resetting the
 * database, draining queues, reindexing, reading the database URL and table names, deliberately
 * failing with a bad query or a thrown exception, and injecting software update and unmanaged host
 * data. Every method carries @Secured("ROLE_ADMIN"), so Spring Security method security, when
 * enabled, lets only callers holding that authority run them.
 */
package com.telteno.fspms.api.test;

import com.telteno.fsa.ad.ldap.Computer;
import com.telteno.fspms.api.domain.DuplicateIdentityException;
import com.telteno.psp.service.su.SoftwareUpdate;

import java.util.Collection;
import java.util.List;

import org.springframework.security.access.annotation.Secured;

public interface IntegrationTestService {

  @Secured("ROLE_ADMIN")
  void resetDb();

  @Secured("ROLE_ADMIN")
  void drainQueues();

  @Secured("ROLE_ADMIN")
  void reindex();

  @Secured("ROLE_ADMIN")
  String getDbUrl();

  @Secured("ROLE_ADMIN")
  String getDbUrlWithoutConnectionSettings();

  @Secured("ROLE_ADMIN")
  List<String> getDbTableNames();

  @Secured("ROLE_ADMIN")
  void runInvalidQuery();

  @Secured("ROLE_ADMIN")
  void throwJavaException() throws IllegalArgumentException;

  @Secured("ROLE_ADMIN")
  void throwPmsException() throws DuplicateIdentityException;

  @Secured("ROLE_ADMIN")
  void updateSoftwareUpdateDatabaseReleaseDate(Long releaseDate);

  @Secured("ROLE_ADMIN")
  void updateSoftwareUpdates(Collection<SoftwareUpdate> softwareUpdates);

  @Secured("ROLE_ADMIN")
  void updateAndDeleteUnmanagedHosts(List<Computer> hosts, int ageInHours);

  @Secured("ROLE_ADMIN")
  boolean deserializeAnyObject(Object arg);
}
