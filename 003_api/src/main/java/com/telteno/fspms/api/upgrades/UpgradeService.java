/*
 * Lists available upgrades, marks one product version as ignored, or clears all ignores. Each call
 * needs ROLE_ADMIN and carries @AdminIsRoot, and getUpgrades can fail with UpgradeCheckException.
 */
package com.telteno.fspms.api.upgrades;

import com.telteno.commons.java.spring.security.AdminIsRoot;
import com.telteno.commons.java.util.version.FscVersion;

import java.util.List;

import org.springframework.security.access.annotation.Secured;

public interface UpgradeService {

  @Secured({ "ROLE_ADMIN" })
  @AdminIsRoot
  List<Upgrade> getUpgrades() throws UpgradeCheckException;

  @Secured({ "ROLE_ADMIN" })
  @AdminIsRoot
  void markUpgradeIgnored(String productOid, FscVersion version);

  @Secured({ "ROLE_ADMIN" })
  @AdminIsRoot
  void unignoreAllUpgrades();
}
