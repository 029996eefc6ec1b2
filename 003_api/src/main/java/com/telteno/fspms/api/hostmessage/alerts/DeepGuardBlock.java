/*
 * Holds the JSON payload of a DeepGuard block, with sha1 and path required and unknown properties
 * ignored. As InfectionData, initializeByAlertType takes the malware, riskware, exploit or
 * ransomware category from the alert type. That category backs infectionName, and it is the
 * indexed infection name when no detection is present. Until initializeByAlertType runs,
 * infectionType is null.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeepGuardBlock implements AlertData,InfectionData {
    @JsonProperty(value = "sha1", required = true)
    private String sha1;

    @JsonProperty(value = "path", required = true)
    private String path;

    @JsonProperty("detection")
    private String detection;

    @JsonProperty("rarity")
    private BlockedProcessRarity rarity;

    @JsonProperty("exploit")
    private String exploit;

    @JsonProperty("reputation")
    private BlockedProcessReputation reputation;

    @JsonProperty("processId")
    private String processId;

    @JsonProperty("userName")
    private String userName;

    /**
     * For example, deep_guard.ransomware.blocked gives group 1 ransomware, which
     * initializeByAlertType capitalizes to Ransomware.
     */
    private static final Pattern INFECTION_NAME_PATTERN = Pattern.compile("deep_guard\\.(malware|riskware|exploit|ransomware)\\..*");

    private String infectionType;

    @Override
    public String[] getMessageParams() {
        String localizedNA = ResourceUtils.getResourceString(AlertData.class, "NA");
        // Returns eight positional parameters: path, sha1, detection, rarity, reputation, process
        // id, user name, exploit. Every slot but path shows the localized NA text when blank or
        // absent.
        return new String[] {
            path,
            StringUtils.isNotBlank(sha1) ? sha1 : localizedNA,
            StringUtils.isNotBlank(detection) ? detection : localizedNA,
            rarity != null ? rarity.getDisplayName() : localizedNA,
            reputation != null ? reputation.getDisplayName() : localizedNA,
            StringUtils.isNotBlank(processId) ? processId : localizedNA,
            StringUtils.isNotBlank(userName) ? userName : localizedNA,
            StringUtils.isNotBlank(exploit) ? exploit : localizedNA,
        };
    }

    @Override
    public void getFields(SolrDocumentBuilder builder) {
        builder.field(AlertField.APP_PATH, path);
        builder.field(AlertField.APP_HASH, sha1);
        // A non-blank detection takes precedence over the category taken from the alert type.
        builder.field(AlertField.INFECTION_NAME, StringUtils.isNotBlank(detection) ? detection : infectionType);
        builder.field(AlertField.RARITY, Objects.nonNull(rarity) ? rarity.getId() : null);
        builder.field(AlertField.REPUTATION, Objects.nonNull(reputation) ? reputation.getId() : null);
        builder.field(AlertField.PROCESS_ID, processId);
        builder.field(AlertField.EXPLOIT, exploit);
    }

    @Override
    public String infectionName() {
        return infectionType;
    }

    @Override
    public DeepGuardBlock initializeByAlertType(String alertType) {
        Matcher matcher = INFECTION_NAME_PATTERN.matcher(alertType);
        // A non-matching alert type leaves the category empty rather than null.
        infectionType = matcher.matches() ? StringUtils.capitalize(matcher.group(1)) : "";
        return this;
    }

    @Override
    public String infectionObject() {
        // With a sha1 the result is the path followed by the hash in parentheses; without one,
        // only the path.
        return path + (StringUtils.isNotBlank(sha1) ? " (" + sha1 + ')' : "");
    }
}
