/*
 * Monitored service that reads and updates a user's string key-value settings and returns the
 * defaults. Each user argument is marked @UserOwnsUser.
 */
package com.telteno.fspms.api.users;

import com.telteno.common.monitoring.Monitored;
import com.telteno.fspms.api.security.UserOwnsUser;

import java.util.Map;

@Monitored
public interface UserPreferencesService {

  Map<String, String> getSettingsFor(@UserOwnsUser User user);

  void updateSettingsFor(@UserOwnsUser User user, Map<String, String> settings);

  Map<String, String> getDefaultSettings();
}
