/*
 * Reports whether any client runs an AUA version older than 10.00. It collects the distinct values
 * stored in the status table for the FSAUA version OID, skips strings that are not valid versions,
 * and compares the rest with the threshold. BackwebChannels uses this to decide whether BackWeb
 * channel names are needed at all.
 */
package com.telteno.fspms.service.guts2.republish;

import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.api.mib.ComponentOid;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.statistics.collector.features.PmFeature;

import java.util.List;

import org.apache.commons.collections4.BidiMap;
import org.springframework.stereotype.Component;

@Component
public class OlderAuaVersionFeature implements PmFeature {

  public static final FscVersion AUA_UL_OLDEST_VERSION = FscVersion.parseFscVersion("10.00");
  public static final String FSAUA_OID = ComponentOid.FSAUA_VERSION.getFullCode();

  private final DbOperations dbOperations;
  private final BidiMap<Integer, String> oidDictionary;

  public OlderAuaVersionFeature(DbOperations dbOperations, OidRepository oidRepository) {
    this.dbOperations = dbOperations;
    this.oidDictionary = oidRepository.getOidDictionary();
  }

  @Override
  public boolean isUsed() {
    // The OID string is turned into its numeric database id through the dictionary's reverse
    // lookup.
    List<String> versions = dbOperations.queryForList(
        "SELECT DISTINCT value FROM status WHERE oid_id = ?",
        String.class, oidDictionary.getKey(FSAUA_OID));

    return versions.stream()
        .filter(FscVersion::isValidFscVersion)
        .map(FscVersion::parseFscVersion)
        .anyMatch(version -> version.compareTo(AUA_UL_OLDEST_VERSION) < 0);
  }
}
