package com.telteno.backweb.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the info.iad file that describes a presentation (infopak) to the Backweb server and to
 * its clients: an INI file whose [versioning] series_name is the update channel, [presentation]
 * name the title and [publisher] comment the version (epoch seconds).
 */
public class InfoIadGenerator {

    public static final String INFO_IAD_FILENAME = "info.iad";

    private final Path presentationDir;

    public InfoIadGenerator(Path presentationDir) {
        this.presentationDir = presentationDir;
    }

    public void persistInfoIad(String title, String type, long version) {
        // Lines end in CRLF, and the three sections are always written in this order.
        String content = "[presentation]\r\n"
                + "name=" + quoted(title) + "\r\n"
                + "\r\n"
                + "[versioning]\r\n"
                + "series_name=" + quoted(type) + "\r\n"
                + "\r\n"
                + "[publisher]\r\n"
                + "comment=" + quoted(Long.toString(version)) + "\r\n";
        try {
            // An existing info.iad is overwritten. The directory must already exist, and any I/O
            // failure is rethrown unchecked.
            Files.write(presentationDir.resolve(INFO_IAD_FILENAME), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Readers strip one pair of surrounding quotes, so the value itself must not contain any.
     */
    private static String quoted(String value) {
        // Double quotes become single quotes and runs of line breaks become one space, so each
        // value stays on one quoted line. A null value is written as "".
        return "\"" + (value == null ? "" : value.replace("\"", "'").replaceAll("[\\r\\n]+", " ")) + "\"";
    }
}
