package com.telteno.fspms.api.monitoring;

import com.telteno.fspms.api.security.UserOwnsDomains;

import java.io.OutputStream;

/**
 * Domain IDs are varargs and checked by UserOwnsDomains; passing none gives an empty array.
 */
public interface RecentAlertHostService {

  long getHostCount(@UserOwnsDomains long... domainIds);

  /**
   * Write the IDs of the hosts that are affected by recent alerts into the given OutputStream.
   * Note that the IDs are delimited by <code>&apos;,&apos;</code>. Put a <code>BufferedOutputStream</code> around the
   * <code>OutputStream</code> if you do not want to write to a stream directly.
   */
  void getAffectedHostIds(OutputStream out, @UserOwnsDomains long... domainIds);
}
