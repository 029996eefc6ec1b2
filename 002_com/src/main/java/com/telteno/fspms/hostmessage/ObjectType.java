/*
 * Lists the kinds of object an infection alert can refer to, each with a numeric id used for
 * lookup.
 */
package com.telteno.fspms.hostmessage;

import com.telteno.common.util.ResourceUtils;

public enum ObjectType {
    INFECTED_FILE(1),
    SPYWARE(2),
    BOOTSECTOR(3),
    MEMORY(4),
    MBR(5),
    ATTACHMENT(6),
    WEB_CONTENT(7);

    private int id;

    /**
     * Linear scan over the constants; an id with no match, such as 0 or 8, returns null rather
     * than throwing.
     */
    public static ObjectType getObjectTypeById(int id) {
        for (ObjectType objectType : values()) {
            if (objectType.getId() == id) {
                return objectType;
            }
        }
        return null;
    }

    public static String getDisplayName(Integer id) {
        return ResourceUtils.getResourceString(id.toString());
    }

    ObjectType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
