/*
 * Converts string lists to and from JSON with a caller-supplied Gson, always through one shared
 * List<String> type token. A set of indexes becomes a list of JSON array strings, one per index.
 */
package com.telteno.fspms.policy;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DbPolicyUtils
{
    /**
     * Built once from an anonymous TypeToken subclass, which keeps the generic element type that a
     * plain List.class would lose.
     */
    public static final Type LIST_OF_STRINGS_TYPE = new TypeToken<List<String>>() {}.getType();
    
    public static List<String> serializeIndexesToJson(Gson gson, Set<List<String>> indexes)
    {
        List<String> serializedIndexes = new ArrayList<String>(indexes.size());
        for (List<String> index : indexes)
        {
            serializedIndexes.add(serializeStrings(gson, index));
        }
        return serializedIndexes;
    }
    
    public static String serializeStrings(Gson gson, List<String> strings)
    {
        return gson.toJson(strings, LIST_OF_STRINGS_TYPE);
    }

    public static List<String> deserializeStrings(Gson gson, String jsonString)
    {
        return gson.fromJson(jsonString, LIST_OF_STRINGS_TYPE);
    }
}
