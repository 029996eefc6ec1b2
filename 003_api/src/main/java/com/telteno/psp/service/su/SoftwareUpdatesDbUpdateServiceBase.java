package com.telteno.psp.service.su;

/**
 * Base of the services that keep the software updates database state (release date and file
 * versions); subclasses decide where it is stored.
 */
public abstract class SoftwareUpdatesDbUpdateServiceBase implements CommonSoftwareUpdatesDbUpdateService {
}
