/*
 * Defines typed alert payloads parsed from JSON: they supply message parameters, empty by default,
 * and write their search fields; each method is kept out of JSON.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telteno.fspms.api.search.SolrDocumentBuilder;

import org.apache.commons.lang3.ArrayUtils;

public interface AlertData {

    @JsonIgnore
    default String[] getMessageParams() {
        return ArrayUtils.EMPTY_STRING_ARRAY;
    }

    @JsonIgnore
    void getFields(SolrDocumentBuilder builder);

    @JsonIgnore
    default String getActionId(String oid) {
        return AlertTypeExtensionsKt.getActionId(oid);
    }

}
