/*
 * Answers every request with this class's version string as plain text; the string is built once
 * when the class loads and reused for each response.
 */
package com.telteno.fspms.version;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.webapp.ServletUtils;
import com.telteno.commons.java.util.version.FscVersion;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.HttpRequestHandler;

public class PmsVersionRequestHandler implements HttpRequestHandler {
    private static final String CONTENT = FscVersion.versionOf(ClassExtensionsKt.thisClass()).toString();

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.addHeader(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_PLAIN_VALUE);
        ServletUtils.sendResponseContent(response, CONTENT);
    }
}
