package com.telteno.psp.service.su;

import java.util.Collection;
import java.util.stream.Collectors;

public final class SoftwareUpdateUtils {

    /** Separates update digests in the install operation parameter. */
    public static final String UPDATES_SEPARATOR = ",";

    private SoftwareUpdateUtils() {
    }

    /**
     * Value of the "updates to install" operation parameter: the digests of the updates, in the
     * given order and without repeats, e.g. "DIGEST1,DIGEST2".
     */
    public static String createInstallUpdateParameters(Collection<SoftwareUpdate> softwareUpdates) {
        // Repeated digests keep their first position, e.g. A, B, A gives "A,B". An empty
        // collection gives "".
        return softwareUpdates.stream()
                .map(SoftwareUpdate::getDigest)
                .distinct()
                .collect(Collectors.joining(UPDATES_SEPARATOR));
    }
}
