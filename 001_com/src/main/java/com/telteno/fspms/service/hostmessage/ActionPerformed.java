/*
 * Lists the actions that can be reported for an alert, each with a fixed numeric id, and maps an
 * AlertAction onto one of them.
 */
package com.telteno.fspms.service.hostmessage;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.AlertAction;

public enum ActionPerformed {

    NONE(1),
    DISINFECTED(2),
    QUARANTINED(3),
    RENAMED(4),
    DELETED(5),
    DROPPED(6),
    BLOCKED(7),
    UNSPECIFIED(8);

    private final int id;

    /**
     * Uses the id's decimal string as the resource key; a null id throws NullPointerException.
     */
    public static String getDisplayName(Integer id) {
        return ResourceUtils.getResourceString(id.toString());
    }

    /**
     * BLOCK, REPORT and STOP_MESSAGE all map to BLOCKED, and any other unmatched action maps to
     * UNSPECIFIED. DROPPED is never returned here, and a null action throws NullPointerException.
     */
    public static ActionPerformed resolveFromInfectionAction(AlertAction action) {
        switch (action) {
            case BLOCK:
            case REPORT:
            case STOP_MESSAGE:
                return ActionPerformed.BLOCKED;
            case DISINFECT:
                return ActionPerformed.DISINFECTED;
            case QUARANTINE:
                return ActionPerformed.QUARANTINED;
            case DELETE:
                return ActionPerformed.DELETED;
            case RENAME:
                return ActionPerformed.RENAMED;
            case NONE:
                return ActionPerformed.NONE;
            default:
                return ActionPerformed.UNSPECIFIED;
        }
    }

    private ActionPerformed(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
