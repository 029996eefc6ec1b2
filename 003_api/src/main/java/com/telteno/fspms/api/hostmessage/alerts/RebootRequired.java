/*
 * Holds the name of the source that asks for a reboot, read from an optional JSON property. The
 * name is exposed as the single message parameter and as the reboot source search field.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RebootRequired implements AlertData {

    @JsonProperty("sourceName")
    private String sourceName;

    @Override
    public String[] getMessageParams() {
        return new String[]{
                sourceName
        };
    }

    @Override
    public void getFields(SolrDocumentBuilder builder) {
        builder.field(AlertField.REBOOT_SOURCE, sourceName);
    }
}
