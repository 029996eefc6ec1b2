package com.telteno.common.guts2.updates;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Update archives are ZIP files. A full archive holds the content folder; a diff archive holds the
 * files added or changed since the base version plus the entry {@value #DELETED_ENTRY} listing,
 * one per line, the files removed.
 */
final class UpdateArchives {

    static final String DELETED_ENTRY = ".guts2/deleted";

    private UpdateArchives() {
    }

    static void zipFolder(final Path folder, final Path archive) throws IOException {
        writeAtomically(archive, out -> {
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (final Path file : listFiles(folder)) {
                    addEntry(zip, relativeName(folder, file), file);
                }
            }
        });
    }

    static void zipDiff(final Path baseFolder, final Path folder, final Path archive) throws IOException {
        final List<Path> files = listFiles(folder);
        final Set<String> names = files.stream().map(f -> relativeName(folder, f)).collect(Collectors.toSet());
        final List<String> deleted = listFiles(baseFolder).stream()
                .map(f -> relativeName(baseFolder, f))
                .filter(name -> !names.contains(name))
                .collect(Collectors.toList());
        writeAtomically(archive, out -> {
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (final Path file : files) {
                    final String name = relativeName(folder, file);
                    final Path baseFile = baseFolder.resolve(name);
                    if (!Files.isRegularFile(baseFile) || !FileUtils.contentEquals(baseFile.toFile(), file.toFile())) {
                        addEntry(zip, name, file);
                    }
                }
                zip.putNextEntry(new ZipEntry(DELETED_ENTRY));
                zip.write(String.join("\n", deleted).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        });
    }

    /**
     * Extracts the archive into the folder; entries are written over existing files and the diff
     * list of removed files, if present, is applied.
     */
    static void unzip(final Path archive, final Path folder) throws IOException {
        final List<String> deleted = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (DELETED_ENTRY.equals(entry.getName())) {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
                    reader.lines().filter(line -> !line.isEmpty()).forEach(deleted::add);
                    continue;
                }
                final Path target = resolveInside(folder, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        for (final String name : deleted) {
            Files.deleteIfExists(resolveInside(folder, name));
        }
    }

    @FunctionalInterface
    interface Writer {
        void write(OutputStream out) throws IOException;
    }

    /**
     * Writes to a temporary file next to the target and moves it in place when complete.
     */
    static void writeAtomically(final Path target, final Writer writer) throws IOException {
        Files.createDirectories(target.getParent());
        final Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temporary)) {
                writer.write(out);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    static Path resolveInside(final Path folder, final String name) throws IOException {
        final Path target = folder.resolve(name).normalize();
        if (!target.startsWith(folder.normalize())) {
            throw new IOException("Archive entry outside of the target folder: " + name);
        }
        return target;
    }

    private static void addEntry(final ZipOutputStream zip, final String name, final Path file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = Files.newInputStream(file)) {
            in.transferTo(zip);
        }
        zip.closeEntry();
    }

    private static List<Path> listFiles(final Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        }
    }

    private static String relativeName(final Path folder, final Path file) {
        final StringJoiner name = new StringJoiner("/");
        folder.relativize(file).forEach(part -> name.add(part.toString()));
        return name.toString();
    }
}
