/*
 * Spring condition that enables BackWeb publishing through the bwPublishingEnabled boolean system
 * property, passing true with the name to the base condition.
 */
package com.telteno.fspms.service.guts2.republish;

import com.telteno.commons.java.spring.context.BooleanSystemPropertyCondition;

public class BackwebPublishingEnabledCondition extends BooleanSystemPropertyCondition {
  BackwebPublishingEnabledCondition() {
    super("bwPublishingEnabled", true);
  }
}
