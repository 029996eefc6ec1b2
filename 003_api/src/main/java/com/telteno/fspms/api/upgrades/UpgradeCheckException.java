/*
 * Checked exception that holds a base URL. Both messages come from the "checkFailed" resource key
 * with that URL as the argument: getMessage uses the default resource string and
 * getLocalizedMessage the ordinary one.
 */
package com.telteno.fspms.api.upgrades;

import com.telteno.common.util.ResourceUtils;

public class UpgradeCheckException extends Exception {

  private static final long serialVersionUID = 1809086820745352983L;

  private final String corpRegBaseUrl;

  public UpgradeCheckException(String corpRegBaseUrl) {
    this.corpRegBaseUrl = corpRegBaseUrl;
  }

  public String getMessage() {
    return ResourceUtils.getDefaultResourceString("checkFailed", corpRegBaseUrl);
  }

  public String getLocalizedMessage() {
    return ResourceUtils.getResourceString("checkFailed", corpRegBaseUrl);
  }
}
