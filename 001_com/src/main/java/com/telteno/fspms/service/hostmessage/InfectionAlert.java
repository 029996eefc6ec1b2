package com.telteno.fspms.service.hostmessage;

import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.alerts.InfectionData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.telteno.fspms.api.hostmessage.alerts.AlertTypeExtensionsKt.getAction;
import static com.telteno.fspms.service.hostmessage.ActionPerformed.UNSPECIFIED;
import static com.telteno.fspms.service.hostmessage.ObjectType.getObjectTypeByAlertClass;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;

/**
 * Class encapsulates logic around decoding of parameters and deeper knowledge
 * about trap OIDs and content of parameters OIDs.
 */
public class InfectionAlert {

    static final Integer ANTI_VIRUS = 12;
    static final Integer ANTI_SPYWARE = 31;
    static final Integer LINUX_SS = 45;
    static final Integer LINUX_SP = 48;
    static final Integer CSS = 18;
    static final Integer EXCHANGE_AGENT = 20;
    static final Integer SMTP_AGENT = 22;
    static final Integer INTERNET_GATEWAY = 24;
    static final Integer SYSTEM_CONTROL = 53;

    // Each instance registers itself in oidToInfectionAlert when constructed.
    private static final List<InfectionAlert> infectionAlerts = asList(

        // ************ 100 range ********************
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 103, ObjectType.INFECTED_FILE, UNSPECIFIED) {
            @Override
            public String getInfectionName(String[] messageParams) {
                return ResourceUtils.getResourceString("manualScan.infectionName");
            }
        },
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 104, ObjectType.SPYWARE, UNSPECIFIED) {
            @Override
            public String getInfectionName(String[] messageParams) {
                return ResourceUtils.getResourceString("manualScan.spywareName");
            }
        },

        // ************ 200 range ********************
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 200,
            ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 204,
            ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 205,
            ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.NONE),

        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 201,
            ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.DISINFECTED),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 202,
            ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.DELETED),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 203,
            ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.RENAMED),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE, LINUX_SP, LINUX_SS), 206,
            ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.BLOCKED),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 207,
            ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.QUARANTINED),

        // ********************* boot scan *********************
        // infected
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 220, ObjectType.BOOTSECTOR, 0, 1, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 224, ObjectType.BOOTSECTOR, 0, 1, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 225, ObjectType.BOOTSECTOR, 0, 1, ActionPerformed.NONE),
        // disinfected
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 221, ObjectType.BOOTSECTOR, 0, 1, ActionPerformed.DISINFECTED),
        // blocked
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 226, ObjectType.BOOTSECTOR, 0, 1, ActionPerformed.BLOCKED),

        // ********************* memory scan *********************
        // infected
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 240, ObjectType.MEMORY, -1, 1, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 244, ObjectType.MEMORY, -1, 1, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 245, ObjectType.MEMORY, -1, 1, ActionPerformed.NONE),
        // disinfected
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 241, ObjectType.MEMORY, -1, 1, ActionPerformed.DISINFECTED),
        // blocked
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 246, ObjectType.MEMORY, -1, 1, ActionPerformed.BLOCKED),

        // ********************* MBR scan *********************
        // infected
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 260, ObjectType.MBR, 0, 1, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 264, ObjectType.MBR, 0, 1, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 265, ObjectType.MBR, 0, 1, ActionPerformed.NONE),
        // disinfected
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 261, ObjectType.MBR, 0, 1, ActionPerformed.DISINFECTED),
        // blocked
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 266, ObjectType.MBR, 0, 1, ActionPerformed.BLOCKED),

        // ********************* spyware monitor *********************
        //infected
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 290, ObjectType.SPYWARE, 3, 2, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 295, ObjectType.SPYWARE, 3, 2, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 299, ObjectType.SPYWARE, 3, 2, ActionPerformed.NONE),

        //deleted
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 291, ObjectType.SPYWARE, 3, 2, ActionPerformed.DELETED),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 298, ObjectType.SPYWARE, 3, 2, ActionPerformed.DELETED),

        //blocked
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 296, ObjectType.SPYWARE, 3, 2, ActionPerformed.BLOCKED),

        //quarantined
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 297, ObjectType.SPYWARE, 3, 2, ActionPerformed.QUARANTINED),

        // ************ MAIL scan ******************

        // infected
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 620, ObjectType.ATTACHMENT, 1, 0, ActionPerformed.NONE),
        // disinfected
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 621, ObjectType.ATTACHMENT, 1, 0, ActionPerformed.DISINFECTED),
        // deleted
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 622, ObjectType.ATTACHMENT, 1, 0, ActionPerformed.DROPPED),
        // blocked
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 623, ObjectType.ATTACHMENT, 1, 0, ActionPerformed.BLOCKED),
        // quarantined
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 624, ObjectType.ATTACHMENT, 1, 0, ActionPerformed.QUARANTINED),

        // ************ WEB scan ******************

        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 720, ObjectType.WEB_CONTENT, 0, 1, ActionPerformed.NONE),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 722, ObjectType.WEB_CONTENT, 0, 1, ActionPerformed.BLOCKED),
        new InfectionAlert(asList(ANTI_VIRUS, ANTI_SPYWARE), 723, ObjectType.WEB_CONTENT, 0, 1, ActionPerformed.QUARANTINED),

        // ***********************  CSS  *******************************
        new InfectionAlert(singletonList(CSS), 2001, ObjectType.INFECTED_FILE, 4, 6, 7),
        new InfectionAlert(singletonList(CSS), 2002, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DROPPED),
        new InfectionAlert(singletonList(CSS), 2003, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DISINFECTED),

        // ***********************  Exchange Agent  *******************************
        new InfectionAlert(singletonList(EXCHANGE_AGENT), 100, ObjectType.INFECTED_FILE, 4, 6, 7),
        new InfectionAlert(singletonList(EXCHANGE_AGENT), 105, ObjectType.INFECTED_FILE, 0, 2, UNSPECIFIED),
        new InfectionAlert(singletonList(EXCHANGE_AGENT), 110, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DROPPED),
        new InfectionAlert(singletonList(EXCHANGE_AGENT), 120, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DISINFECTED),

        // ***********************  Smtp Agent  ***********************************
        new InfectionAlert(singletonList(SMTP_AGENT), 320, ObjectType.INFECTED_FILE, 5, 7, 8),
        new InfectionAlert(singletonList(SMTP_AGENT), 310, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DROPPED),
        new InfectionAlert(singletonList(SMTP_AGENT), 311, ObjectType.INFECTED_FILE, 4, 6, ActionPerformed.DISINFECTED),

        // ***********************  Internet Gateway  *****************************
        new InfectionAlert(singletonList(INTERNET_GATEWAY), 300, ObjectType.INFECTED_FILE, 0, 4, 5),
        new InfectionAlert(singletonList(INTERNET_GATEWAY), 301, ObjectType.INFECTED_FILE, 0, 4, ActionPerformed.DROPPED),
        new InfectionAlert(singletonList(INTERNET_GATEWAY), 302, ObjectType.INFECTED_FILE, 0, 4, ActionPerformed.DISINFECTED),

        // ***********************  System Control  *******************************
        new InfectionAlert(singletonList(SYSTEM_CONTROL), 100, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.BLOCKED),
        new InfectionAlert(singletonList(SYSTEM_CONTROL), 101, ObjectType.INFECTED_FILE, 0, 1, ActionPerformed.BLOCKED)
    );

    /**
     * No initializer on purpose. The infectionAlerts list above is built first, and its
     * constructors create and fill this map. An initializer here would run after them and wipe
     * every registration.
     */
    private static Map<String, InfectionAlert> oidToInfectionAlert;

    /**
     * All fields are set once in the main constructor. Entries in the table share them for every
     * product ID they register under.
     */
    private final ObjectType objectType;
    private final ActionPerformed action;
    private final int actionParam;
    private final int infectionNameParam;
    private final int objectDescriptionParam;

    /**
     * Creates an instance of InfectionAlert for each of the traps and registers it in {@link #oidToInfectionAlert}.
     *
     * @param productIds         list of FSC security product IDs for which this alert type is defined.
     * @param trapNumber         the number of the trap in hostmessage MIB.
     * @param objectType         the object type on which the infection was found.
     * @param action             the action that was applied to the object.
     */
    private InfectionAlert(
        List<Integer> productIds,
        long trapNumber,
        ObjectType objectType,
        ActionPerformed action
    ) {
        // -1 for both indexes means the description and infection name are never read from message
        // parameters. Anonymous subclasses that need a name override the getter instead.
        this(productIds, trapNumber, objectType, -1, -1, action);
    }

    /**
     * Creates an instance of InfectionAlert for each of the traps and registers it in {@link #oidToInfectionAlert}.
     *
     * @param productIds               list of FSC security product IDs for which this alert type is defined.
     * @param trapNumber               the number of the trap in hostmessage MIB.
     * @param objectType               the object type on which the infection was found.
     * @param objectDescriptionParam   the index of the parameter that contains the description of the object.
     * @param infectionNameParam       the index of the parameter that contains the name of the infection.
     * @param action                   the action that was applied to the object.
     */
    private InfectionAlert(
        List<Integer> productIds,
        long trapNumber,
        ObjectType objectType,
        int objectDescriptionParam,
        int infectionNameParam,
        ActionPerformed action
    ) {
        // -1 for actionParam marks that the action is fixed by the table entry rather than read
        // from a parameter.
        this(
            productIds,
            trapNumber,
            objectType,
            objectDescriptionParam,
            infectionNameParam,
            action,
            -1
        );
    }

    /**
     * Creates an instance of InfectionAlert for each of the traps and registers it in {@link #oidToInfectionAlert}.
     *
     * @param productIds               list of FSC security product IDs for which this alert type is defined.
     * @param trapNumber               the number of the trap in hostmessage MIB.
     * @param objectType               the object type on which the infection was found.
     * @param objectDescriptionParam   the index of the parameter that contains the description of the object.
     * @param infectionNameParam       the index of the parameter that contains the name of the infection.
     * @param actionParam              the index of the parameter that contains the performed action.
     */
    private InfectionAlert(
        List<Integer> productIds,
        long trapNumber,
        ObjectType objectType,
        int objectDescriptionParam,
        int infectionNameParam,
        int actionParam
    ) {
        // A null action means getActionPerformed reads the action from the actionParam parameter
        // for entries built this way, such as CSS 2001 and Exchange Agent 100.
        this(
            productIds,
            trapNumber,
            objectType,
            objectDescriptionParam,
            infectionNameParam,
            null,
            actionParam
        );
    }

    /**
     * Creates an instance of InfectionAlert for each of the traps and registers it in {@link #oidToInfectionAlert}.
     *
     * @param productIds               list of FSC security product IDs for which this alert type is defined.
     * @param trapNumber               the number of the trap in hostmessage MIB.
     * @param objectType               the object type on which the infection was found.
     * @param action                   the action that was applied to the object.
     */
    private InfectionAlert(
        List<Integer> productIds,
        long trapNumber,
        ObjectType objectType,
        int objectDescriptionParam,
        int infectionNameParam,
        ActionPerformed action,
        int actionParam
    ) {
        this.action = action;
        this.actionParam = actionParam;
        this.objectType = objectType;
        this.objectDescriptionParam = objectDescriptionParam;
        this.infectionNameParam = infectionNameParam;

        // The map is created lazily here because this runs during static initialization of
        // infectionAlerts. At that point oidToInfectionAlert is still null.
        if (oidToInfectionAlert == null) {
            oidToInfectionAlert = new HashMap<>();
        }

        // One instance is registered under several OIDs, one per product ID. A later entry with
        // the same product ID and trap number replaces the earlier one. Exchange Agent 100 and
        // System Control 100 do not collide because their product IDs differ. An empty list, as
        // DisInfectionAlert passes, registers nothing.
        for (Integer productId : productIds)
        {
            TrapOid oid = TrapOid.getTrapOidForFscProduct(productId, trapNumber);
            // Key example: product 12 with trap 201 gives "<TELTENO_OID>.12.2147483647.201", the
            // same string lookups must build.
            oidToInfectionAlert.put(oid.getNumberedString(), this);
        }
    }

    /**
     * Returns null when the OID is not a registered infection trap. Callers test the result rather
     * than a boolean.
     */
    public static InfectionAlert isInfectionAlert(TrapOid trapOid) {
        return isInfectionAlert(trapOid.getNumberedString());
    }

    public static InfectionAlert isInfectionAlert(String trapOid) {
        // The key must match TrapOid.getNumberedString exactly. Any other form of the same OID
        // returns null.
        return oidToInfectionAlert.get(trapOid);
    }

    /**
     * @return if applicable, name of the infection reported by this alert; otherwise an empty string.
     */
    public String getInfectionName(String[] messageParams) {
        // With index 1 and params ["a","b"] this returns "b". With params ["a"] it returns "".
        // Overridden for traps 103 and 104, which take the name from resources.
        return getParameterIfAvailable(messageParams, infectionNameParam);
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * @return Object's description.
     */
    public String getObjectDescription(String[] messageParams) {
        // Memory scan entries use -1 here, so their description is always "".
        return getParameterIfAvailable(messageParams, objectDescriptionParam);
    }

    /**
     * @return the action applied to the object.
     */
    public ActionPerformed getActionPerformed(String[] messageParams) {
        // Entries built with an action parameter index store null and read the action's id from
        // that parameter; a missing or unknown id maps to UNSPECIFIED so callers never see null.
        if (action != null) {
            return action;
        }
        String actionId = getParameterIfAvailable(messageParams, actionParam);
        return Arrays.stream(ActionPerformed.values())
            .filter(actionPerformed -> Integer.toString(actionPerformed.getId()).equals(actionId))
            .findFirst()
            .orElse(UNSPECIFIED);
    }

    /**
     * A negative index means "not carried by this trap" and yields "". A null messageParams only
     * throws when the index is non-negative, because the first check short-circuits.
     */
    private String getParameterIfAvailable(String[] messageParams, int paramIndex) {

        if (paramIndex >= 0 && messageParams.length > paramIndex) {
            return messageParams[paramIndex];
        }
        return "";
    }

    /**
     * The result is built per call and never registered, so isInfectionAlert cannot find it.
     */
    public static InfectionAlert fromInfectionData(String oid, InfectionData infectionData) {
        return new DisInfectionAlert(oid, infectionData);
    }

    /**
     * This InfectionAlert gets its data from InfectionData and just maps very simple data to
     * its model.
     */
    private static class DisInfectionAlert extends InfectionAlert {

        private final InfectionData infectionData;

        private DisInfectionAlert(String oid, InfectionData infectionData) {
            // The empty product list and trap number -1 keep this instance out of the OID map. The
            // object type and action come from the data and the OID instead of the table.
            super(Collections.emptyList(), -1, getObjectTypeByAlertClass(infectionData),
                ActionPerformed.resolveFromInfectionAction(getAction(oid)));
            this.infectionData = infectionData;
        }

        @Override
        public String getInfectionName(String[] messageParams) {
            // Both getters ignore messageParams, and callers may pass any array, including null.
            return infectionData.infectionName();
        }

        @Override
        public String getObjectDescription(String[] messageParams) {
            return infectionData.infectionObject();
        }
    }

}
