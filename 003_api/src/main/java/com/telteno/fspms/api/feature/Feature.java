/*
 * Maps each feature flag to its string id. findById scans values() in order and returns null when
 * no constant has the given id.
 */
package com.telteno.fspms.api.feature;

public enum  Feature {
    ALLOW_SWITCHING_TO_HTTP_HOST_COMMUNICATION_PROTOCOL("allowSwitchingToHttpHostCommunicationProtocol"),
    APP_CONTROL_RULE_TRIGGER_COUNTER_LINK("appControlRuleTriggerCounterLink"),
    REMOTE_QUARANTINE_MANAGEMENT("remoteQuarantineManagement");

    private final String id;

    Feature(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static Feature findById(String id) {
        for (Feature feature: values()) {
            // The stored ids are non-null literals, so a null argument matches nothing and also
            // yields null.
            if (feature.id.equals(id)) {
                return feature;
            }
        }
        return null;
    }

}
