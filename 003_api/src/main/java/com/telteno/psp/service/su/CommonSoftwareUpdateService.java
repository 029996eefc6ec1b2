package com.telteno.psp.service.su;

import java.util.Map;

import org.apache.commons.collections4.BidiMap;

/**
 * Dictionaries shared by the software update services and the host status processors.
 */
public interface CommonSoftwareUpdateService {

    /**
     * Update id to update; asking for the key of an unknown update stores it.
     */
    BidiMap<Integer, SoftwareUpdate> getSoftwareUpdateDictionary();

    /**
     * Update id to digest (upper case); read only, unknown values give null.
     */
    BidiMap<Integer, String> getSoftwareUpdateDigestDictionary();

    /**
     * Vendor name to vendor; getting an unknown name stores the vendor.
     */
    Map<String, Vendor> getVendorDictionary();
}
