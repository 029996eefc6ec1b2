/*
 * Static helper that turns a JSON string into a list of strings through JsonUtils, rethrowing
 * Jackson parse and mapping failures wrapped in RuntimeException.
 */
package com.telteno.fspms.service.policy;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.json.util.JsonUtils;

import java.util.List;

public abstract class DbPolicyUtils {

    public static List<String> deserializeStrings(String jsonString) {
        try {
            return JsonUtils.fromJsonToListOfStrings(jsonString);
        } catch (JsonParseException | JsonMappingException e) {
            throw new RuntimeException(e);
        }
    }

}
