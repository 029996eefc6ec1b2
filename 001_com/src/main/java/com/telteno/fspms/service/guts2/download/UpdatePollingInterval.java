/*
 * Converts a polling interval setting given in minutes into milliseconds or seconds, and uses ten
 * minutes when the setting can't be used.
 */
package com.telteno.fspms.service.guts2.download;

import com.telteno.common.lang.IntegerUtils;

import org.springframework.stereotype.Component;

@Component
public class UpdatePollingInterval {

  private static final int DEFAULT_INTERVAL_IN_MINUTES = 10;

  public static long calcMillisInterval(String systemPropertySetting) {
    int minutes = IntegerUtils.parseIntIfValid(systemPropertySetting, DEFAULT_INTERVAL_IN_MINUTES);
    // Values below one are replaced by the default as well, so "0" or "-5" give 10 minutes: 600000
    // from calcMillisInterval or 600 from calcSecondsInterval.
    minutes = minutes < 1 ? DEFAULT_INTERVAL_IN_MINUTES : minutes;
    return minutes * 60_000;
  }

  public static long calcSecondsInterval(String systemPropertySetting) {
    int minutes = IntegerUtils.parseIntIfValid(systemPropertySetting, DEFAULT_INTERVAL_IN_MINUTES);
    minutes = minutes < 1 ? DEFAULT_INTERVAL_IN_MINUTES : minutes;
    return minutes * 60;
  }
}
