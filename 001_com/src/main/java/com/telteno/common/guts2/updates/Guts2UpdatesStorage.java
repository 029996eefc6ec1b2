package com.telteno.common.guts2.updates;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local store of update versions: "&lt;root&gt;/&lt;channel&gt;/&lt;version&gt;/" holds the
 * header, the content and the archives of a version (see {@link Guts2Update}).
 *
 * <p>Updates can also be imported from an offline package, a ZIP file with the same layout.
 */
public class Guts2UpdatesStorage {

    private static final Logger logger = LoggerFactory.getLogger(Guts2UpdatesStorage.class);
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
    private static final Pattern FILE_NAME_PART = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private static final Pattern VERSION = Pattern.compile("\\d{1,18}");

    private final Path root;
    private final Path packagePath;
    private final ConcurrentMap<Path, Object> folderLocks = new ConcurrentHashMap<>();

    public Guts2UpdatesStorage(final Path root, final Path packagePath) {
        this.root = root;
        this.packagePath = packagePath;
    }

    /**
     * Whether the version folder holds extracted content.
     */
    public static boolean containsContent(final Path updateFolder) {
        return Files.isDirectory(Guts2Update.contentFolderPath(updateFolder));
    }

    /**
     * @throws IllegalArgumentException if the channel name cannot be a folder name
     */
    public Path getUpdateFolder(final UpdateVersion version) {
        return channelFolder(version.getName()).resolve(Long.toString(version.getVersion()));
    }

    /**
     * The newest version of each channel that has a header.
     */
    public Collection<UpdateVersion> getLatestLocalVersions() throws IOException {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        final List<UpdateVersion> versions = new ArrayList<>();
        try (Stream<Path> channels = Files.list(root)) {
            for (final Path channel : channels.filter(Files::isDirectory).collect(Collectors.toList())) {
                versionFolders(channel).stream()
                        .map(this::readVersion)
                        .flatMap(Optional::stream)
                        .findFirst()
                        .ifPresent(versions::add);
            }
        }
        return versions;
    }

    /**
     * The newest version of the channel whose folder matches the filter and has a header, or null.
     */
    public UpdateVersion getLatestLocalUpdateVersion(final String channelName, final Predicate<Path> filter) {
        try {
            return versionFolders(channelFolder(channelName)).stream()
                    .filter(filter)
                    .map(this::readVersion)
                    .flatMap(Optional::stream)
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            logger.error("Cannot list versions of \"{}\"", channelName, e);
            return null;
        }
    }

    /**
     * The version from the update's header, empty while there is no valid header.
     */
    public Optional<UpdateVersion> getUpdateVersion(final Guts2Update update) {
        return readVersion(update.getUpdateFolder());
    }

    /**
     * The content folder of the update, extracted from its archive first if needed; empty when it
     * cannot be built.
     */
    public Optional<Path> buildContent(final Guts2Update update) {
        final Path folder = update.getUpdateFolder();
        synchronized (folderLocks.computeIfAbsent(folder, f -> new Object())) {
            try {
                if (!containsContent(folder)) {
                    if (Files.notExists(update.getArchivePath())) {
                        logger.error("No archive to build the content of {}", update);
                        return Optional.empty();
                    }
                    update.buildContent();
                }
                return Optional.of(update.getContentPath());
            } catch (IOException | UncheckedIOException e) {
                logger.error("Cannot build the content of {}", update, e);
                return Optional.empty();
            }
        }
    }

    /**
     * Removes the versions of the channel older than its newest version with content, which stays
     * as the base for diffs. True when the newest version of the channel has content, false when
     * content is still missing or the cleanup failed.
     */
    public boolean tryCleanup(final String channelName) {
        try {
            final List<Path> folders = versionFolders(channelFolder(channelName));
            final int base = folders.stream().filter(Guts2UpdatesStorage::containsContent).findFirst()
                    .map(folders::indexOf).orElse(-1);
            if (base < 0) {
                return false;
            }
            for (final Path old : folders.subList(base + 1, folders.size())) {
                logger.info("Removing old update version {}", old);
                FileUtils.deleteDirectory(old.toFile());
            }
            return base == 0;
        } catch (IOException | IllegalArgumentException e) {
            logger.error("Cannot clean up old versions of \"{}\"", channelName, e);
            return false;
        }
    }

    public long getFreeDiskSpace() {
        try {
            Files.createDirectories(root);
            return Files.getFileStore(root).getUsableSpace();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read free space of " + root, e);
        }
    }

    public long getUsedDiskSpace() {
        return Files.isDirectory(root) ? FileUtils.sizeOfDirectory(root.toFile()) : 0L;
    }

    /**
     * Imports the versions of the offline package that are not stored yet. False when there is no
     * package, it cannot be read or nothing in it is imported.
     */
    public boolean updateFromPackage() {
        if (!Files.isRegularFile(packagePath)) {
            logger.error("Update package {} is not found", packagePath);
            return false;
        }
        try {
            final Path extracted = Files.createTempDirectory(Files.createDirectories(root), ".package");
            try {
                UpdateArchives.unzip(packagePath, extracted);
                int imported = 0;
                try (Stream<Path> channels = Files.list(extracted)) {
                    for (final Path channel : channels.filter(Files::isDirectory).collect(Collectors.toList())) {
                        for (final Path version : versionFolders(channel)) {
                            final Path target = root.resolve(channel.getFileName().toString()).resolve(version.getFileName().toString());
                            if (Files.exists(Guts2Update.headerPath(version)) && Files.notExists(target)) {
                                Files.createDirectories(target.getParent());
                                Files.move(version, target, StandardCopyOption.ATOMIC_MOVE);
                                imported++;
                            }
                        }
                    }
                }
                logger.info("Imported {} update version(s) from {}", imported, packagePath);
                return imported > 0;
            } finally {
                FileUtils.deleteDirectory(extracted.toFile());
            }
        } catch (IOException e) {
            logger.error("Cannot import updates from {}", packagePath, e);
            return false;
        }
    }

    /**
     * Builds a folder in a temporary sibling and moves it in place when complete.
     */
    static void replaceFolder(final Path folder, final FolderBuilder builder) throws IOException {
        final Path temporary = Files.createTempDirectory(folder.getParent(), folder.getFileName().toString());
        try {
            builder.build(temporary);
            Files.move(temporary, folder, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            if (Files.exists(temporary)) {
                FileUtils.deleteDirectory(temporary.toFile());
            }
        }
    }

    @FunctionalInterface
    interface FolderBuilder {
        void build(Path folder) throws IOException;
    }

    /**
     * The text itself when it is a short plain file name part, otherwise its SHA-256 (hex).
     */
    static String fileNamePart(final String text) {
        final String value = String.valueOf(text);
        return FILE_NAME_PART.matcher(value).matches() ? value : DigestUtils.sha256Hex(value);
    }

    private Path channelFolder(final String channelName) {
        if (channelName == null || !NAME.matcher(channelName).matches()) {
            throw new IllegalArgumentException("Invalid update channel name: " + channelName);
        }
        return root.resolve(channelName);
    }

    /**
     * The version folders of a channel, newest first.
     */
    private static List<Path> versionFolders(final Path channelFolder) throws IOException {
        if (!Files.isDirectory(channelFolder)) {
            return List.of();
        }
        try (Stream<Path> folders = Files.list(channelFolder)) {
            return folders.filter(Files::isDirectory)
                    .filter(f -> VERSION.matcher(f.getFileName().toString()).matches())
                    .sorted(Comparator.comparingLong((Path f) -> Long.parseLong(f.getFileName().toString())).reversed())
                    .collect(Collectors.toList());
        }
    }

    private Optional<UpdateVersion> readVersion(final Path updateFolder) {
        final Path header = Guts2Update.headerPath(updateFolder);
        if (Files.notExists(header)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Guts2Header.read(header).toUpdateVersion());
        } catch (IOException e) {
            logger.warn("Invalid update header {}: {}", header, e.getMessage());
            return Optional.empty();
        }
    }
}
