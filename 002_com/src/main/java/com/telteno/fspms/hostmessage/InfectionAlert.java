/*
 * Builds a static lookup from trap OID strings to alert descriptors, registering each descriptor
 * once per listed product id with its trap number. Each descriptor then reads the infection name,
 * object description and action out of a message's string parameters. The table is filled as a
 * side effect of constructing each entry in the static list, so isInfectionAlert finds entries
 * only after class initialization has run that list. Descriptors hold parameter indices rather
 * than values, and the getters apply them to the caller's array, falling back to an empty string
 * when an index is negative or past the end. The action is either fixed per entry or read from a
 * parameter by id.
 */
package com.telteno.fspms.hostmessage;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.util.ResourceUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances have only final fields and are shared through the map, so one descriptor serves every
 * product it was registered under.
 */
public class InfectionAlert {
    /**
     * These boxed Integer fields are not compile-time constants, so they must stay declared above
     * infectionAlerts: static fields initialize in textual order, and the list reads them while it
     * is being built.
     */
    static final Integer ANTI_VIRUS = IntegerUtils.asInteger(12);
    static final Integer ANTI_SPYWARE = IntegerUtils.asInteger(31);
    static final Integer LINUX_SS = IntegerUtils.asInteger(45);
    static final Integer LINUX_SP = IntegerUtils.asInteger(48);

    static final Integer CSS = IntegerUtils.asInteger(18);

    static final Integer EXCHANGE_AGENT = IntegerUtils.asInteger(20);
    static final Integer SMTP_AGENT = IntegerUtils.asInteger(22);
    static final Integer INTERNET_GATEWAY = IntegerUtils.asInteger(24);

    static final Integer SYSTEM_CONTROL = IntegerUtils.asInteger(53);

    // Each entry registers itself in oidToInfectionAlert for every product it lists
    private static List<InfectionAlert> infectionAlerts = Arrays.asList(
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 103, ObjectType.INFECTED_FILE, ActionPerformed.UNSPECIFIED) {
                // Manual-scan entries use the four-argument constructor, so both parameter indices
                // are -1 and the base getter would return an empty string; the name comes from a
                // fixed resource string instead.
                @Override
                public String getInfectionName(String[] messageParams) {
                    return ResourceUtils.getResourceString("manualScan.infectionName");
                }
            },
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 104, ObjectType.SPYWARE, ActionPerformed.UNSPECIFIED) {
                // Same pattern as trap 103, with the spyware resource key.
                @Override
                public String getInfectionName(String[] messageParams) {
                    return ResourceUtils.getResourceString("manualScan.spywareName");
                }
            },
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 200, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 204, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 205, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 201, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.DISINFECTED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 202, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.DELETED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 203, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.RENAMED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 206, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.UNSPECIFIED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 207, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.QUARANTINED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 220, ObjectType.BOOTSECTOR, 0, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 224, ObjectType.BOOTSECTOR, 0, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 225, ObjectType.BOOTSECTOR, 0, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 221, ObjectType.BOOTSECTOR, 0, 1, ActionPerformed.DISINFECTED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 226, ObjectType.BOOTSECTOR, 0, 1, ActionPerformed.UNSPECIFIED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 240, ObjectType.MEMORY, -1, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 244, ObjectType.MEMORY, -1, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 245, ObjectType.MEMORY, -1, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 241, ObjectType.MEMORY, -1, 1, ActionPerformed.DISINFECTED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 246, ObjectType.MEMORY, -1, 1, ActionPerformed.UNSPECIFIED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 260, ObjectType.MBR, 0, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 264, ObjectType.MBR, 0, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 265, ObjectType.MBR, 0, 1, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 261, ObjectType.MBR, 0, 1, ActionPerformed.DISINFECTED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 266, ObjectType.MBR, 0, 1, ActionPerformed.UNSPECIFIED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 290, ObjectType.SPYWARE, 3, 2, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 295, ObjectType.SPYWARE, 3, 2, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 299, ObjectType.SPYWARE, 3, 2, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 291, ObjectType.SPYWARE, 3, 2, ActionPerformed.DELETED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 298, ObjectType.SPYWARE, 3, 2, ActionPerformed.DELETED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 296, ObjectType.SPYWARE, 3, 2, ActionPerformed.UNSPECIFIED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 297, ObjectType.SPYWARE, 3, 2, ActionPerformed.QUARANTINED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 620, ObjectType.ATTACHMENT, 1, 0, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 621, ObjectType.ATTACHMENT, 1, 0, ActionPerformed.DISINFECTED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 622, ObjectType.ATTACHMENT, 1, 0, ActionPerformed.DROPPED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 623, ObjectType.ATTACHMENT, 1, 0, ActionPerformed.BLOCKED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 624, ObjectType.ATTACHMENT, 1, 0, ActionPerformed.QUARANTINED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 720, ObjectType.WEB_CONTENT, 1, 0, ActionPerformed.NONE),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 722, ObjectType.WEB_CONTENT, 1, 0, ActionPerformed.BLOCKED),
            new InfectionAlert(Arrays.asList(ANTI_VIRUS, ANTI_SPYWARE), 723, ObjectType.WEB_CONTENT, 1, 0, ActionPerformed.QUARANTINED),
            new InfectionAlert(Arrays.asList(CSS), 2001, ObjectType.INFECTED_FILE, 4, 6, 7),
            new InfectionAlert(Arrays.asList(CSS), 2002, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DROPPED),
            new InfectionAlert(Arrays.asList(CSS), 2003, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DISINFECTED),
            new InfectionAlert(Arrays.asList(EXCHANGE_AGENT), 100, ObjectType.INFECTED_FILE, 4, 6, 7),
            new InfectionAlert(Arrays.asList(EXCHANGE_AGENT), 105, ObjectType.INFECTED_FILE, 0, 2, ActionPerformed.UNSPECIFIED),
            new InfectionAlert(Arrays.asList(EXCHANGE_AGENT), 110, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DROPPED),
            new InfectionAlert(Arrays.asList(EXCHANGE_AGENT), 120, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DISINFECTED),
            new InfectionAlert(Arrays.asList(SMTP_AGENT), 320, ObjectType.INFECTED_FILE, 5, 7, 8),
            new InfectionAlert(Arrays.asList(SMTP_AGENT), 310, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DROPPED),
            new InfectionAlert(Arrays.asList(SMTP_AGENT), 311, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DISINFECTED),
            new InfectionAlert(Arrays.asList(INTERNET_GATEWAY), 300, ObjectType.INFECTED_FILE, 0, 4, 5),
            new InfectionAlert(Arrays.asList(INTERNET_GATEWAY), 301, ObjectType.INFECTED_FILE, 0, 4, ActionPerformed.DROPPED),
            new InfectionAlert(Arrays.asList(INTERNET_GATEWAY), 302, ObjectType.INFECTED_FILE, 0, 4, ActionPerformed.DISINFECTED),
            new InfectionAlert(Arrays.asList(SYSTEM_CONTROL), 100, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.BLOCKED),
            new InfectionAlert(Arrays.asList(SYSTEM_CONTROL), 101, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.BLOCKED)
    );

    /**
     * This field must have no initializer. It is filled by constructors that run inside the
     * infectionAlerts initializer above, and an initializer here would run afterwards in textual
     * order, replacing the filled map with an empty one.
     */
    private static Map<String, InfectionAlert> oidToInfectionAlert;

    /**
     * Returns the descriptor, or null when the OID was never registered, so callers test the
     * result for null rather than for true or false.
     */
    public static InfectionAlert isInfectionAlert(TrapOid trapOid) {
        return isInfectionAlert(trapOid.getNumberedString());
    }

    /**
     * Matching is by exact string, so the key must be in the form TrapOid.getNumberedString
     * produces; HashMap.get returns null for unknown or null keys.
     */
    public static InfectionAlert isInfectionAlert(String trapOid) {
        return oidToInfectionAlert.get(trapOid);
    }

    private final ObjectType objectType;
    private final ActionPerformed action;
    /**
     * Message parameter index that holds the action id; it is -1 whenever the action is fixed.
     */
    private final int actionParam;
    /**
     * Index into messageParams; -1 means it is never read, and the getter returns an empty string.
     */
    private final int infectionNameParam;
    /**
     * Same convention; for example, the MEMORY entries use -1, so their object description is
     * always empty.
     */
    private final int objectDescriptionParam;

    /**
     * Used only by the manual-scan entries: both indices become -1, and actionParam also ends up
     * -1 through the next constructor.
     */
    private InfectionAlert(List<Integer> productIds, long trapNumber, ObjectType objectType, ActionPerformed action) {
        this(productIds, trapNumber, objectType, -1, -1, action);
    }

    private InfectionAlert(List<Integer> productIds, long trapNumber, ObjectType objectType, int objectDescriptionParam, int infectionNameParam, ActionPerformed action) {
        // A fixed action leaves actionParam unused, so it is set to -1.
        this(productIds, trapNumber, objectType, objectDescriptionParam, infectionNameParam, action, -1);
    }

    /**
     * The action comes from a message parameter index, so action is null here. getActionPerformed
     * therefore reads it from that parameter for these entries, e.g. CSS trap 2001 with actionParam 7.
     */
    private InfectionAlert(List<Integer> productIds, long trapNumber, ObjectType objectType, int objectDescriptionParam, int infectionNameParam, int actionParam) {
        this(productIds, trapNumber, objectType, objectDescriptionParam, infectionNameParam, null, actionParam);
    }

    /**
     * Every other constructor ends here. It stores the indices, then registers this instance under
     * the OID built from each product id and the trap number.
     */
    private InfectionAlert(List<Integer> productIds, long trapNumber, ObjectType objectType, int objectDescriptionParam, int infectionNameParam, ActionPerformed action, int actionParam) {
        this.action = action;
        this.actionParam = actionParam;
        this.objectType = objectType;
        this.objectDescriptionParam = objectDescriptionParam;
        this.infectionNameParam = infectionNameParam;
        // The map is created lazily because this code runs from the static list initializer,
        // before any later static code could create it.
        if (oidToInfectionAlert == null) {
            oidToInfectionAlert = new HashMap<>();
        }
        for (Integer productId : productIds) {
            // put overwrites, so two entries that yield the same numbered string leave only the
            // later one. Reused trap numbers, such as 100 for EXCHANGE_AGENT and for
            // SYSTEM_CONTROL, are told apart only through the product id passed here.
            TrapOid oid = TrapOid.getTrapOidForFscProduct(productId, trapNumber);
            oidToInfectionAlert.put(oid.getNumberedString(), this);
        }
    }

    /**
     * Reads the parameter at infectionNameParam. For example, trap 200 reads index 1 and trap 291
     * reads index 2, while the ATTACHMENT and WEB_CONTENT entries read index 0.
     */
    public String getInfectionName(String[] messageParams) {
        return getParameterIfAvailable(messageParams, infectionNameParam);
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * For example, an ATTACHMENT entry reads index 1, trap 290 reads index 3, and a MEMORY entry
     * yields an empty string.
     */
    public String getObjectDescription(String[] messageParams) {
        return getParameterIfAvailable(messageParams, objectDescriptionParam);
    }

    /**
     * The action is fixed per trap, except for a null action, from the actionParam constructor:
     * then it is the action whose id is in that parameter, and a missing or unknown id becomes
     * UNSPECIFIED.
     */
    public ActionPerformed getActionPerformed(String[] messageParams) {
        if (action != null) {
            return action;
        }
        // actionId is "" when the parameter is missing, and Integer.toString never yields an empty
        // string, so that case always falls through to UNSPECIFIED. A null array element also
        // never matches, because equals is called on the id text.
        String actionId = getParameterIfAvailable(messageParams, actionParam);
        // Matching compares exact decimal text, so values such as " 3" or "03" do not match id 3.
        // If two constants share an id, the first in declaration order wins.
        return Arrays.stream(ActionPerformed.values())
                .filter(actionPerformed -> Integer.toString(actionPerformed.getId()).equals(actionId))
                .findFirst()
                .orElse(ActionPerformed.UNSPECIFIED);
    }

    /**
     * Returns an empty string rather than null. The index check comes first, so a negative index
     * returns "" even when messageParams is null, while a non-negative index with a null array
     * throws NullPointerException.
     */
    private String getParameterIfAvailable(String[] messageParams, int paramIndex) {
        if (paramIndex >= 0 && messageParams.length > paramIndex) {
            return messageParams[paramIndex];
        } else {
            return "";
        }
    }

}
