/*
 * Holds the blocked DNS name from a JSON alert, where Jackson requires it. The name is exposed
 * both as the single message parameter and as the DNS name search field.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkInterceptorDnsBlock implements AlertData {

    @JsonProperty(value = "dnsName", required = true)
    private String dnsName;

    @Override
    public String[] getMessageParams() {
        return new String[]{
                dnsName
        };
    }

    @Override
    public void getFields(SolrDocumentBuilder builder) {
        builder.field(AlertField.DNS_NAME, dnsName);
    }
}
