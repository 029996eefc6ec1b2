/*
 * Holds the JSON payload of an access-control alert: a process path and a target path, with
 * unknown properties ignored. The two paths become the message parameters in that order and are
 * indexed as APP_PATH and PROTECTED_PATH.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessControlFileBlock implements AlertData {
    @JsonProperty("processPath")
    private String processPath;

    @JsonProperty("targetPath")
    private String targetPath;

    @Override
    public String[] getMessageParams() {
        return new String[] { processPath, targetPath  };
    }

    @Override
    public void getFields(SolrDocumentBuilder builder) {
        builder.field(AlertField.APP_PATH, processPath);
        builder.field(AlertField.PROTECTED_PATH, targetPath);
    }
}
