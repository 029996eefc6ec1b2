/*
 * Carries a file infection alert read from JSON, where infectionName and path are required and
 * sha1 and accessor are optional. It produces six ordered message parameters, using the AlertData
 * "NA" resource string when the hash is blank or the accessor is missing, and it writes the raw
 * values to search fields. As InfectionData, the infected object it reports is the path.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfection implements AlertData, InfectionData {

    @JsonProperty(value = "infectionName", required = true)
    private String infectionName;

    @JsonProperty(value = "path", required = true)
    private String path;

    @JsonProperty("sha1")
    private String sha1;

    @JsonProperty("accessor")
    private Accessor accessor;

    /**
     * Takes the path first, then the infection name, and leaves sha1 and accessor unset.
     */
    public static FileInfection getInstance(String path, String infectionName) {
        return new FileInfection(path, infectionName);
    }

    /**
     * Jackson uses this constructor during deserialization and then fills the annotated fields.
     */
    private FileInfection() {

    }

    private FileInfection(String path, String infectionName) {
        this.path = path;
        this.infectionName = infectionName;
    }

    @Override
    public String[] getMessageParams() {
        // The order is path, infection name, hash, accessor path, accessor hash, then operation
        // text. The path is used as it is, with no "NA" fallback.
        return new String[]{
                path,
                infectionName,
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
        // Accessor fields are added only when an accessor is present. The operation field holds
        // the operation id, not the localized text used in messages.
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

    @Override
    public String infectionObject() {
        return path;
    }

    public String getSha1() {
        return sha1;
    }

}
