/*
 * Carries a system infection alert read from JSON, where only infectionName is required and path,
 * sha1 and accessor are optional. It produces six ordered message parameters, using the AlertData
 * "NA" resource string for a blank path or hash and for missing accessor data, and it writes the
 * raw values to search fields. As InfectionData, the infected object it reports is always the
 * literal "System", not the path.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemInfection implements AlertData, InfectionData {

    @JsonProperty(value = "infectionName", required = true)
    private String infectionName;

    @JsonProperty("path")
    private String path;

    @JsonProperty("sha1")
    private String sha1;

    @JsonProperty("accessor")
    private Accessor accessor;

    /**
     * Takes the infection name first and the path second, the reverse of
     * FileInfection.getInstance, and leaves sha1 and accessor null.
     */
    public static SystemInfection getInstance(String infectionName, String path) {
        return new SystemInfection(infectionName, path);
    }

    private SystemInfection() {

    }

    private SystemInfection(String infectionName, String path) {
        this.infectionName = infectionName;
        this.path = path;
    }

    @Override
    public String[] getMessageParams() {
        // Unlike FileInfection, the path entry is checked as well, so a system alert without a
        // path shows "NA" in the second position.
        return new String[]{
                infectionName,
                StringUtils.isNotBlank(path) ? path : ResourceUtils.getResourceString(AlertData.class, "NA"),
                StringUtils.isNotBlank(sha1) ? sha1 : ResourceUtils.getResourceString(AlertData.class, "NA"),
                accessor != null ? accessor.getPath() : ResourceUtils.getResourceString(AlertData.class, "NA"),
                accessor != null ? accessor.getHash() : ResourceUtils.getResourceString(AlertData.class, "NA"),
                accessor != null ? (accessor.getOperation() != null ? ResourceUtils.getResourceString(Operation.class, accessor.getOperation().getId()) : null) : ResourceUtils.getResourceString(AlertData.class, "NA")
        };
    }

    @Override
    public void getFields(SolrDocumentBuilder builder) {
        builder.field(AlertField.INFECTION_NAME, infectionName);
        builder.field(AlertField.APP_PATH, path);
        builder.field(AlertField.APP_HASH, sha1);
        // Accessor fields are added only when an accessor is present. The operation field stores
        // the operation id rather than the localized text that getMessageParams uses.
        if (accessor != null) {
            builder.field(AlertField.ACCESSOR_PATH, accessor.getPath());
            builder.field(AlertField.ACCESSOR_HASH, accessor.getHash());
            if (accessor.getOperation() != null) {
                builder.field(AlertField.ACCESSOR_OPERATION, accessor.getOperation().getId());
            }
        }
    }

    @Override
    public String infectionName() {
        return infectionName;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String infectionObject() {
        return "System";
    }

}
