/*
 * Lists the remediation actions a host can report, each with a lowercase id. forValue turns
 * incoming text into a constant. toAlertAction maps a constant back to an action word, and
 * getDisplayName looks up a label for the id among the resources of SearchField.
 */
package com.telteno.fspms.api.hostmessage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.telteno.common.lang.DisplayableEntity;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.search.SearchField;

import org.jetbrains.annotations.NotNull;

/**
 * Helper Enum for Remediation Action
 */
public enum AlertAction implements DisplayableEntity {
    NONE("nothing"), CLEAN("clean"), DELETE("delete"), RENAME("rename"), DISINFECT("disinfect"),
    QUARANTINE("quarantine"), EXCLUDE("exclude"), AUTOMATIC("automatic"), BLOCK("block"), FAILED("failed"),
    ERROR("error"), OUTDATED("outdated"), REQUIRED("required"), REPORT("report"), ESTABLISHED("established"),
    ABORTED("aborted"), INCORRECT_ADMIN_CREDENTIALS("incorrect_admin_credentials"), STOP_MESSAGE("stop_message"),
    RESTORE("restore"), UNKNOWN("unknown");

    private final String id;

    AlertAction(final String action) {
        this.id = action;
    }

    /**
     * "nothing" is checked first because its constant is NONE, which valueOf would not find. Other
     * text is upper-cased and matched against constant names, and unmatched text gives UNKNOWN.
     * For example, "quarantine" becomes QUARANTINE and "foo" becomes UNKNOWN.
     */
    @JsonCreator
    public static AlertAction forValue(final String action) {
        if ("nothing".equals(action)) {
            return NONE;
        }
        try {
            return valueOf(StringUtils.toUpperCase(action));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }

    /**
     * CLEAN and DISINFECT both give "disinfect". The other listed actions give their own
     * lowercased name, such as "stop_message". Every remaining constant, including FAILED and
     * UNKNOWN, gives "nothing".
     */
    public String toAlertAction() {
        switch (this) {
            case CLEAN:
            case DISINFECT:
                return StringUtils.toLowerCase(DISINFECT.name());
            case DELETE:
            case QUARANTINE:
            case RENAME:
            case BLOCK:
            case REPORT:
            case STOP_MESSAGE:
            case RESTORE:
                return StringUtils.toLowerCase(name());
            default:
                return "nothing";
        }
    }

    @Override
    @NotNull
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return ResourceUtils.getResourceString(SearchField.class, this.id);
    }
}
