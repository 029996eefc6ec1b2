/*
 * Adds release-date access for the updates database and the channel to the common database update
 * service. Setting the database release date requires the internal-user role.
 */
package com.telteno.fspms.api.su;

import com.telteno.common.monitoring.Monitored;
import com.telteno.psp.service.su.CommonSoftwareUpdatesDbUpdateService;

import org.springframework.security.access.annotation.Secured;

@Monitored
public interface SoftwareUpdatesDbUpdateService extends CommonSoftwareUpdatesDbUpdateService {

    /* make sure that corresponding local version contains @Secured annotation ! */
    @Secured("ROLE_INTERNAL_USER")
    void updateDatabaseReleaseDate(Long dbReleaseTime);

    Long getDatabaseReleaseDate();

    Long getChannelReleaseDate();

}
