package com.telteno.fspms.api.serverconfig;

import com.telteno.common.monitoring.Monitored;
import com.telteno.commons.java.spring.security.AdminIsRoot;

import org.springframework.security.access.annotation.Secured;

/**
 * Reading a property needs no role here; changing one requires ROLE_ADMIN plus the AdminIsRoot
 * check.
 */
@Monitored
public interface ServerConfiguration {
    /* make sure that corresponding local version contains @Secured annotation ! */
    String getProperty(String name);
    /* make sure that corresponding local version contains @Secured annotation
     * and add @AdminIsRoot annotation too !
     */
    @Secured("ROLE_ADMIN")
    @AdminIsRoot
    void setProperty(String name, String value);
}
