package com.telteno.fspms.util;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides some utility methods used by Servlet classes.
 */
public abstract class ServletUtils {

    /**
     * Writes the specified text to the output stream of servlet response.
     */
    public static void sendResponseContent(HttpServletResponse response, String content) throws IOException {
        // Uses the response's binary stream, so getWriter() must not already have been called on
        // this response.
        ServletOutputStream out = response.getOutputStream();
        // print() encodes characters with the stream's own conversion, not the response character
        // encoding.
        out.print(content);
        // Flushing commits the response, so headers set after this call are ignored.
        out.flush();
    }

    /**
     * Writes the specified byte array to the output stream of servlet response.
     */
    public static void sendResponseContent(HttpServletResponse response, byte[] content) throws IOException {
        ServletOutputStream out = response.getOutputStream();
        out.write(content);
        out.flush();
    }

    /**
     * Sets the specified file name as a download file name in Content-disposition header of response.
     */
    public static void setDownloadFileName(HttpServletResponse response, String fileName) {
        // The file name goes in unquoted, so a name with spaces, semicolons or quotes gives a
        // malformed header.
        response.setHeader("Content-disposition", "attachment; filename=" + fileName);
    }
}
