/*
 * Remote database administration calls, each of them restricted to ROLE_ADMIN.
 */
package com.telteno.fspms.api;

import org.springframework.security.access.annotation.Secured;

public interface FspmsDb {

    @Secured({ "ROLE_ADMIN" })
    void reset();

    @Secured({ "ROLE_ADMIN" })
    String getUrl();

    @Secured({ "ROLE_ADMIN" })
    String getUrlWithoutConnectionSettings();

}
