package com.telteno.psp.service.su;

import java.io.IOException;

/**
 * Brings the local software updater XML database files up to date.
 */
public interface XmlDbUpdater {

    void update() throws IOException;
}
