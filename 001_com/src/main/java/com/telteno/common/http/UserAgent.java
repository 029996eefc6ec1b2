package com.telteno.common.http;

import com.telteno.commons.java.util.version.FscVersion;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * HTTP User-Agent of a product, e.g. "FSPMP/15.30.1234 (forward)": product name and version,
 * followed by the comments, if any, in parentheses.
 */
public final class UserAgent {

    private final String value;

    public UserAgent(final String product, final FscVersion version, final String... comments) {
        final String commentText = Arrays.stream(comments)
                .filter(Objects::nonNull)
                .collect(Collectors.joining("; "));
        this.value = product + '/' + version + (commentText.isEmpty() ? "" : " (" + commentText + ')');
    }

    public static String userAgent(final String product, final FscVersion version) {
        return new UserAgent(product, version).toString();
    }

    @Override
    public String toString() {
        return value;
    }
}
