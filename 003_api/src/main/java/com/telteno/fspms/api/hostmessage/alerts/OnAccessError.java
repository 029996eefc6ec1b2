/*
 * Carries an on-access error alert read from JSON. It has a required object block with type,
 * reference and hash, and a required engine block with id, name and error code. Messages and
 * search fields are built from the object block only. The reference fills the application path and
 * the hash fills the application hash, and messages show the "NA" resource string when the hash is
 * blank. getInstance builds an instance without JSON, for either a file or the system.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OnAccessError implements AlertData {

    @JsonProperty(value = "object", required = true)
    private OnAccessErrorObject object;

    @JsonProperty(value = "engine", required = true)
    private OnAccessErrorEngine engine;

    /**
     * Reads and writes as the strings "file" and "system" through the JsonProperty names.
     */
    public static enum OnAccessErrorObjectType {
        @JsonProperty("file")
        FILE,
        @JsonProperty("system")
        SYSTEM
    }

    /**
     * Builds an alert with no hash and an empty engine: id and name are null and error is 0. For
     * example, getInstance(true, ref) gives type SYSTEM with reference ref, and its second message
     * parameter is "NA".
     */
    public static OnAccessError getInstance(boolean isSystem, String reference) {
        OnAccessError onAccessError = new OnAccessError();
        onAccessError.object = new OnAccessErrorObject();
        onAccessError.object.type = isSystem ? OnAccessErrorObjectType.SYSTEM : OnAccessErrorObjectType.FILE;
        onAccessError.object.reference = reference;
        onAccessError.engine = new OnAccessErrorEngine();
        return onAccessError;
    }

    public OnAccessErrorObject getObject() {
        return object;
    }

    public static class OnAccessErrorObject {

        @JsonProperty("type")
        private OnAccessErrorObjectType type;

        @JsonProperty("reference")
        private String reference;

        @JsonProperty("sha1")
        private String sha1;

        public OnAccessErrorObjectType getType() {
            return type;
        }

        public String getReference() {
            return reference;
        }

        public String getSha1() {
            return sha1;
        }
    }

    public static class OnAccessErrorEngine {

        @JsonProperty("id")
        private String id;

        @JsonProperty("name")
        private String name;

        /**
         * This is a primitive, so an absent error property leaves the value 0.
         */
        @JsonProperty("error")
        private int error;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getError() {
            return error;
        }
    }

    @Override
    public String[] getMessageParams() {
        return new String[]{
                object.getReference(),
                StringUtils.isNotBlank(object.getSha1()) ? object.getSha1() : ResourceUtils.getResourceString(AlertData.class, "NA")
        };
    }

    @Override
    public void getFields(SolrDocumentBuilder builder) {
        builder.field(AlertField.APP_PATH, object.getReference());
        builder.field(AlertField.APP_HASH, object.getSha1());
    }

    public OnAccessErrorEngine getEngine() {
        return engine;
    }
}
