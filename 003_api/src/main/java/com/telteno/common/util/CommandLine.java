package com.telteno.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Program arguments of the form "name=value".
 */
public class CommandLine {

    private final Map<String, String> arguments = new LinkedHashMap<>();

    /**
     * @throws IllegalArgumentException for an argument that is not "name=value"
     */
    public CommandLine(String[] args) {
        for (String arg : args) {
            int equals = arg.indexOf('=');
            // Rejects both a missing "=" and an empty name such as "=x". An empty value, as in
            // "a=", is allowed.
            if (equals <= 0) {
                throw new IllegalArgumentException("Invalid argument \"" + arg + "\", expected name=value");
            }
            // A repeated name keeps its last value.
            arguments.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
    }

    public Map<String, String> getArguments() {
        // Read-only view, in the order the arguments were given.
        return Collections.unmodifiableMap(arguments);
    }
}
