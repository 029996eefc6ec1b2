/*
 * Lists the actions that can be recorded for an infection alert, each with a numeric id that is
 * stored in the database.
 */
package com.telteno.fspms.hostmessage;

import com.telteno.common.util.ResourceUtils;

public enum ActionPerformed {
    NONE(1),
    DISINFECTED(2),
    QUARANTINED(3),
    RENAMED(4),
    DELETED(5),
    DROPPED(6),
    BLOCKED(7),
    UNSPECIFIED(8);

    private int id;

    /**
     * Uses the id's decimal string as the resource key, so for example 3 looks up key "3"; a null
     * id throws NullPointerException.
     */
    public static String getDisplayName(Integer id){
        return ResourceUtils.getResourceString(id.toString());
    }

    ActionPerformed(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
