/*
 * Holds the blocked IP address from a JSON alert, where Jackson requires it. The address is
 * exposed both as the single message parameter and as the IP address search field.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkInterceptorIpBlock implements AlertData {

    @JsonProperty(value = "ip", required = true)
    private String ip;

    @Override
    public String[] getMessageParams() {
        return new String[]{
                ip
        };
    }

    @Override
    public void getFields(SolrDocumentBuilder builder) {
        builder.field(AlertField.IP_ADDRESS, ip);
    }
}
