package com.telteno.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads files of "NAME=value" lines such as /etc/os-release: blank lines and lines starting with
 * '#' are skipped, names and values are trimmed and values are kept as written (with any quotes).
 */
public final class PropertiesUtils {

    private PropertiesUtils() {
    }

    public static Map<String, String> readProperties(File file) throws IOException {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            int equals = trimmed.indexOf('=');
            // equals > 0 skips lines without '=' and lines with an empty name such as "=x". Only
            // the first '=' splits, so "A=b=c" gives A → "b=c". A repeated name keeps its first
            // position but takes the last value.
            if (!trimmed.startsWith("#") && equals > 0) {
                properties.put(trimmed.substring(0, equals).trim(), trimmed.substring(equals + 1).trim());
            }
        }
        return properties;
    }
}
