/*
 * Each direction holds its id, a visible sign looked up from resources once when the enum is
 * initialized, and the single directions it covers.
 */
package com.telteno.fspms.api.firewall;

import com.telteno.common.lang.Entity;
import com.telteno.common.util.ResourceUtils;

/**
 * Firewall rule direction.
 */
public enum  Direction implements Entity<String> {
    INBOUND("in"),
    OUTBOUND("out"),
    BOTH("both", INBOUND, OUTBOUND);

    private final String id;
    private final String visibleSign;
    private final Direction[] subDirections;

    Direction(String id, Direction... subDirections) {
        this.id = id;
        this.visibleSign = ResourceUtils.getResourceString(id);
        // With no sub-directions given, the array holds only the constant itself. INBOUND
        // therefore yields [INBOUND], while BOTH yields [INBOUND, OUTBOUND].
        this.subDirections = subDirections.length == 0 ? new Direction[] { this } : subDirections;
    }

    @Override
    public String getId() {
        return id;
    }

    public Direction[] getSubDirections() {
        // The internal array is returned directly, so callers share it.
        return subDirections;
    }

    public String getVisibleSign() {
        return visibleSign;
    }
}
