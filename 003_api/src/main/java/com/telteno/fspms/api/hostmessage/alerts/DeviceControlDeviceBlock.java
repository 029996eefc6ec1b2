/*
 * Holds the JSON payload of a device-control block: device name, device id and the applied rule,
 * with unknown properties ignored. The three values become the message parameters in that order
 * and are indexed as DEVICE_NAME, DEVICE_ID and DEVICE_CONTROL_RULE.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceControlDeviceBlock implements AlertData {
    @JsonProperty("deviceName")
    private String deviceName;

    @JsonProperty("deviceId")
    private String deviceId;

    @JsonProperty("appliedRule")
    private String appliedRule;

    @Override
    public String[] getMessageParams() {
        return new String[] { deviceName, deviceId, appliedRule  };
    }

    @Override
    public void getFields(SolrDocumentBuilder builder) {
        builder.field(AlertField.DEVICE_NAME, deviceName);
        builder.field(AlertField.DEVICE_ID, deviceId);
        builder.field(AlertField.DEVICE_CONTROL_RULE, appliedRule);
    }
}
