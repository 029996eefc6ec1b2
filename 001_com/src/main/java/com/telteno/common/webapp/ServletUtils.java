/*
 * Writes a string as a UTF-8 response body with an exact Content-Length.
 */
package com.telteno.common.webapp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public final class ServletUtils {

    private ServletUtils() {
    }

    /**
     * Writes the content as UTF-8 with its length set and flushes the response.
     */
    public static void sendResponseContent(final HttpServletResponse response, final String content) throws IOException {
        // Encoding first gives the length in bytes, not chars: "é" is one char but two UTF-8
        // bytes, so text.length() would cut the body short.
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentLength(bytes.length);
        final ServletOutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
    }
}
