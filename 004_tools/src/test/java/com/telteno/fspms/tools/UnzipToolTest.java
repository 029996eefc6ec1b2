package com.telteno.fspms.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnzipToolTest {

    @TempDir
    Path temp;

    @Test
    void unpacksFilesAndFoldersIntoTheDestination() throws IOException {
        Path zip = temp.resolve("package.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // A name ending in "/" is a directory entry with no data. putNextEntry closes it when
            // the next entry starts.
            out.putNextEntry(new ZipEntry("empty/"));
            out.putNextEntry(new ZipEntry("bin/tool.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        Path destination = temp.resolve("out");

        // The destination does not exist yet, so the tool has to create it.
        UnzipTool.main(new String[] {"zip=" + zip, "destination=" + destination});

        assertEquals("hello", Files.readString(destination.resolve("bin/tool.txt")));
        assertTrue(Files.isDirectory(destination.resolve("empty")));
    }
}
