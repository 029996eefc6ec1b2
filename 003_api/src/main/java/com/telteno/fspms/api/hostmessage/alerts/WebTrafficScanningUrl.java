/*
 * Carries a web traffic detection read from JSON, where both url and infectionName are required.
 * Message parameters put the infection name before the url, and as InfectionData the url is the
 * infected object.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WebTrafficScanningUrl implements AlertData, InfectionData {

    @JsonProperty(value = "url", required = true)
    private String url;

    @JsonProperty(value = "infectionName", required = true)
    private String infectionName;

    @Override
    public String[] getMessageParams() {
        return new String[]{
                infectionName,
                url
        };
    }

    @Override
    public void getFields(SolrDocumentBuilder builder) {
        builder.field(AlertField.URL, url);
        builder.field(AlertField.INFECTION_NAME, infectionName);
    }

    @Override
    public String infectionName() {
        return infectionName;
    }

    @Override
    public String infectionObject() {
        return url;
    }

}
