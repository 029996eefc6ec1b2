/*
 * Holds a path from a JSON alert and exposes it as the single message parameter and as the
 * application path search field. Path is not required, so both can be null.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OffloadScanningAgentAlert implements AlertData {

    @JsonProperty("path")
    private String path;

    @Override
    public String[] getMessageParams() {
        return new String[]{
                path
        };
    }

    @Override
    public void getFields(SolrDocumentBuilder builder) {
        builder.field(AlertField.APP_PATH, path);
    }
}
