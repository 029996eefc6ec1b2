/*
 * Answers any HTTP request with a version string as the entire response body. It ignores the
 * request and sends the text through ServletUtils.sendResponseContent, which writes to the servlet
 * output stream and flushes it.
 */
package com.telteno.fspms.version;

import com.telteno.common.lang.ClassUtils;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.util.ServletUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

/**
 * Returns version information about the PMS distribution.
 */
public class PmsVersionRequestHandler implements HttpRequestHandler {

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // The version is built from the class that ClassUtils.thisClass() returns, and its
        // toString text is sent unchanged.
        ServletUtils.sendResponseContent(response, FscVersion.versionOf(ClassUtils.thisClass()).toString());
    }
}
