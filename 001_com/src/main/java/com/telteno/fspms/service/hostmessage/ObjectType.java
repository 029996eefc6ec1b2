/*
 * Enumerates the kinds of object an infection can be found on, each with a fixed numeric id from 1
 * to 8. Static helpers map an id, an alert data class or a resource key onto these kinds.
 */
package com.telteno.fspms.service.hostmessage;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.alerts.DeepGuardBlock;
import com.telteno.fspms.api.hostmessage.alerts.InfectionData;
import com.telteno.fspms.api.hostmessage.alerts.WebTrafficScanningUrl;
import com.telteno.fspms.api.hostmessage.alerts.exchange.ExchangeInfectionAlert;
import com.telteno.fspms.api.hostmessage.alerts.sharepoint.SharePointInfectionAlert;

import java.util.Arrays;

public enum ObjectType {

    INFECTED_FILE(1),
    SPYWARE(2),
    BOOTSECTOR(3),
    MEMORY(4),
    MBR(5),
    ATTACHMENT(6),
    WEB_CONTENT(7),
    APPLICATION(8);

    /**
     * Scans the constants in order; any id outside 1 to 8 returns null rather than throwing.
     */
    public static ObjectType getObjectTypeById(int id) {
        return Arrays.stream(ObjectType.values())
                .filter(type -> type.getId() == id)
                .findFirst()
                .orElse(null);
    }

    /**
     * Checks run in order, so null or any unlisted data class falls through to INFECTED_FILE.
     */
    public static ObjectType getObjectTypeByAlertClass(InfectionData infectionData) {
        if (infectionData instanceof WebTrafficScanningUrl) return WEB_CONTENT;
        if (infectionData instanceof DeepGuardBlock) return APPLICATION;
        if (infectionData instanceof ExchangeInfectionAlert || infectionData instanceof SharePointInfectionAlert) {
            return ATTACHMENT;
        }
        return INFECTED_FILE;
    }

    /**
     * The numeric id itself, such as "6", is used as the resource key for the display name.
     */
    public static String getDisplayName(Integer id) {
        return ResourceUtils.getResourceString(id.toString());
    }

    private final int id;

    ObjectType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
