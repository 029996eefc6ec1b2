/*
 * Extracts the entries of the zip archive named by the "zip" command-line argument into the
 * directory named by "destination". main opens the archive and passes each entry in turn to
 * extractEntry. extractEntry builds the target path, rejects targets outside the destination, and
 * then either creates a directory or streams the entry's bytes into a file. Any failure, including
 * a missing argument, prints its message to standard error and ends the process with status 1.
 */
package com.telteno.fspms.tools;

import com.telteno.common.io.IOUtils;
import com.telteno.common.util.CommandLine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

public class UnzipTool {

    public static void main(String[] args) {
        try {
            CommandLine cl = new CommandLine(args);
            String zipPath = cl.getArguments().get("zip");
            String destinationPath = cl.getArguments().get("destination");
            System.out.println("Unzipping to " + destinationPath);
            Objects.requireNonNull(zipPath, "zip path must be provided");
            Objects.requireNonNull(destinationPath, "destination path must be provided");
            zipPath = FilenameUtils.normalize(zipPath);
            ZipFile zipFile = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                extractEntry(zipFile, entry, destinationPath);
            }
            zipFile.close();
        } catch (Throwable e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private static void extractEntry(ZipFile zipFile, ZipEntry entry, String destinationPath) throws IOException {
        String path = entry.getName();
        long size = entry.getSize();
        // getSize returns -1 when the size is unknown, so only entries with a known positive size
        // are reported.
        if (size > 0) {
            System.out.printf("Path: %s, size: %d \n", path, size);
        }
        File file = new File(destinationPath + File.separator + path);
        // Reject entries whose names would place them outside the destination directory
        if (!file.getCanonicalFile().toPath().startsWith(new File(destinationPath).getCanonicalFile().toPath())) {
            throw new IOException("Entry is outside of the destination: " + path);
        }
        if (entry.isDirectory()) {
            file.mkdirs();
        } else {
            // The parent is created here as well, because an entry can occur without a directory
            // entry for its folder.
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            try (InputStream is = zipFile.getInputStream(entry);
                    OutputStream os = new FileOutputStream(file)) {
                IOUtils.copyStream(is, os, 8192);
            }
        }
    }
}
