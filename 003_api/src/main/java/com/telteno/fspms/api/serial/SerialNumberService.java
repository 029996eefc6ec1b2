package com.telteno.fspms.api.serial;

/**
 * Each call returns the next serial number; the interface itself carries no security annotation.
 */
public interface SerialNumberService {

    /* make sure that corresponding local version contains @Secured annotation ! */
    long getNextSerialNumber();
}
