/*
 * Service facade over UserPreferenceRepository that opens the transactions the repository
 * requires, read-only for reads and read-write for updates. getDefaultSettings returns the
 * repository's static default map itself rather than a copy. A caller's changes to it therefore
 * reach every later getSettingsFor and insertDefaultPreferencesFor.
 */
package com.telteno.fspms.users.conf;

import com.telteno.fspms.api.users.User;
import com.telteno.fspms.api.users.UserPreferencesService;

import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

@Transactional
public class UserPreferencesServiceImpl implements UserPreferencesService {

    private final UserPreferenceRepository repository;

    public UserPreferencesServiceImpl(UserPreferenceRepository repository) {
        this.repository = repository;
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, String> getSettingsFor(User user) {
        return repository.getSettingsFor(user);
    }

    @Override
    public void updateSettingsFor(User user, Map<String, String> settingsMap) {
        repository.updateSettingsFor(user, settingsMap);
    }

    @Override
    public Map<String, String> getDefaultSettings() {
        return UserPreferenceRepository.DEFAULT_SETTINGS;
    }
}
