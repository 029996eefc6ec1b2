/*
 * Republishes downloaded GUTS2 updates into a local BackWeb (AUS) server by running its bwadmin
 * command-line tool. Spring events drive the flow. A refresh records BackWeb's channel state and
 * queues every served channel version newer than what BackWeb holds. After the refresh, a
 * background loop drains the queue: it makes sure each version's header and content exist,
 * requesting downloads and dropping the version when they don't, then publishes it. New-version,
 * header and archive events chain those downloads and queue versions again once content is built.
 * The channel list and BackWeb times are volatile state replaced on each refresh. The queue keeps
 * only the newest version of each channel.
 */
package com.telteno.fspms.service.guts2.republish;

import com.telteno.backweb.util.InfoIadGenerator;
import com.telteno.common.guts2.updates.Guts2FullUpdate;
import com.telteno.common.guts2.updates.Guts2Header;
import com.telteno.common.guts2.updates.Guts2Update;
import com.telteno.common.guts2.updates.Guts2UpdatesStorage;
import com.telteno.common.guts2.updates.UpdateVersion;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.IniFile;
import com.telteno.common.util.Platform;
import com.telteno.commons.java.exec.ExecutionUtils;
import com.telteno.fspms.service.dbupdate.BackwebDbUpdateFetcher;
import com.telteno.fspms.service.guts2.download.ArchiveAvailableEvent;
import com.telteno.fspms.service.guts2.download.DownloadUpdatesService;
import com.telteno.fspms.service.guts2.download.HeaderAvailableEvent;
import com.telteno.fspms.service.guts2.download.NewVersionAvailableEvent;
import com.telteno.fspms.service.guts2.download.RefreshedUpdatesEvent;
import com.telteno.fspms.service.guts2.download.RefreshingUpdatesEvent;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * The bean exists only when BackwebPublishingEnabledCondition matches.
 */
@Component
@Conditional(BackwebPublishingEnabledCondition.class)
public class BackwebPublisher {

  private static final String HEADER_FILENAME = "header.json";

  private static final String BWADMIN_FILENAME = "bwadmin";

  private static final String BWSERVER_CONFIG = "server.cfg";

  private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

  private final DownloadUpdatesService downloadService;
  private final Guts2UpdatesStorage updatesStorage;
  private final BackwebChannels channels;

  private final String ausBasePath;
  private final Path newPrsBaseDirPath;
  private final Path prsDbDirPath;
  private final Path bwAdminPath;

  private final BackwebDbUpdateFetcher updateFetcher;

  /**
   * Replaced as a whole on each refresh and read by every event handler as the gate for whether a
   * channel is served; volatile so the publishing loop and event threads see the latest list.
   */
  private volatile List<String> bwChannelNames;
  /**
   * BackWeb's last update time per channel, filled by the fetcher during a refresh and compared
   * with GUTS2 versions in laterThanBackwebVersion.
   */
  private volatile Map<String, Long> bwUpdateTimesByChannel;
  /**
   * Handle of the background drain loop; a new loop starts only when this is null or disposed.
   */
  private volatile Disposable scheduled;

  /**
   * Pending versions awaiting publication, kept to one entry per channel by coalesce.
   */
  private final UpdateVersionQueue publishingVersions = new UpdateVersionQueue();

  /**
   * Fails at startup if any of these is missing: the base or conf directory, the bwadmin binary
   * under the base bin directory, or (on Windows) the presentation base directory named in
   * server.cfg.
   */
  public BackwebPublisher(
      DownloadUpdatesService downloadService,
      BackwebDbUpdateFetcher updateFetcher,
      Guts2UpdatesStorage updatesStorage,
      BackwebChannels channels,
      @Value("${ausBasePath}") String ausBasePath,
      @Value("${ausConfPath}") String ausConfPath) {

    if (Files.notExists(Paths.get(ausBasePath))) {
      throw new IllegalArgumentException(
          "AUS base directory \"" + ausBasePath + "\" does not exist");
    }

    if (Files.notExists(Paths.get(ausConfPath))) {
      throw new IllegalArgumentException(
          "AUS conf directory \"" + ausConfPath + "\" does not exist");
    }

    // Only Windows uses a fixed presentation base directory from server.cfg; elsewhere the field
    // stays null, and getNewPrsDirPath creates a temp directory instead.
    Optional<Path> newPrsBaseDirPath =
        Platform.currentPlatform().isWindows()
            ? Optional.of(getNewPrsBaseDirectory(ausBasePath, ausConfPath))
            : Optional.empty();

    newPrsBaseDirPath.ifPresent(
        path -> {
          if (Files.notExists(path)) {
            throw new IllegalStateException(
                "Base presentations directory \"" + path + "\" does not exist");
          }
        });

    Path bwAdminPath = resolveBwAdminPath(Paths.get(ausBasePath, "bin"));

    if (Files.notExists(bwAdminPath)) {
      throw new IllegalStateException("bwadmin binary \"" + bwAdminPath + "\" does not exist");
    }

    this.downloadService = downloadService;
    this.updateFetcher = updateFetcher;
    this.updatesStorage = updatesStorage;
    this.channels = channels;
    this.ausBasePath = ausBasePath;
    this.newPrsBaseDirPath = newPrsBaseDirPath.orElse(null);
    // Read from the db_path setting without an existence check; getUsedDiskSpace returns 0 when it
    // is not a directory.
    this.prsDbDirPath = getPrsDbDirectory(ausBasePath, ausConfPath);
    this.bwAdminPath = bwAdminPath;
  }

  // test related methods to check correctness of doRefreshUpdates() work
  @VisibleForTesting
  List<String> getChannelNames() {
    return Collections.unmodifiableList(bwChannelNames);
  }

  // test related methods to check correctness of doRefreshUpdates() work
  @VisibleForTesting
  List<UpdateVersion> getPublishingVersions() {
    // Returns a snapshot copy, so tests can inspect the queue while it changes.
    return new ArrayList<>(publishingVersions);
  }

  @EventListener(RefreshingUpdatesEvent.class)
  public void doRefreshUpdates() {
    // Keeps the latest channel versions that BackWeb serves and that are newer than BackWeb's own
    // time. Coalescing replaces any older queued version of the same channel.
    if (refreshBackwebState()) {
      logger.debug("Backweb is available ...");
      downloadService
          .getLatestChannelVersions()
          .stream()
          .filter(v -> bwChannelNames.contains(v.getName()))
          .filter(this::laterThanBackwebVersion)
          .forEach(publishingVersions::coalesce);
    }
  }

  /**
   * Reloads the channel names, then has the fetcher check the BackWeb client and fill a fresh
   * times map. A failed check clears the channel list, so every handler gated on it does nothing
   * until the next successful refresh.
   */
  private boolean refreshBackwebState() {
    bwChannelNames = channels.getChannelNames();
    if (bwChannelNames.isEmpty()) {
      return false;
    }
    // A new map each time keeps times from an earlier refresh from leaking into comparisons.
    bwUpdateTimesByChannel = new HashMap<>();
    if (!checkBwChannels(bwUpdateTimesByChannel)) {
      bwChannelNames = Collections.emptyList();
    }
    return !bwChannelNames.isEmpty();
  }

  /**
   * Any exception from the fetcher counts as a failed check instead of escaping the event
   * listener.
   */
  private boolean checkBwChannels(/*out*/ Map<String, Long> timesByChannel) {
    try {
      return updateFetcher.checkClientAndFillUpdateTimes(timesByChannel);
    } catch (Exception e) {
      logger.error("Failed to check BackWeb channels", e);
      return false;
    }
  }

  @EventListener(RefreshedUpdatesEvent.class)
  public void refreshUpdatesDone() {
    logger.debug(
        "Check publishing versions after refresh - {}",
        publishingVersions
            .stream()
            .map(v -> v.getName() + ":" + v.getVersion())
            .collect(Collectors.joining(",")));

    // At most one drain loop runs; a running loop is left alone, since it keeps taking versions
    // until the queue is empty.
    if (!bwChannelNames.isEmpty()) {
      if (scheduled == null || scheduled.isDisposed()) {
        scheduled =
            Schedulers.elastic()
                .schedule(
                    () -> {
                      // Each pass peeks at the head without removing it. The head leaves the queue
                      // through a failing check, the missing-version branch, or publishUpdate's
                      // finally, and that is what lets the loop move on.
                      while (!publishingVersions.isEmpty()) {
                        // block() handles versions one at a time on the scheduler thread. A null
                        // peek, from a queue emptied concurrently, yields an empty Mono and the
                        // loop re-checks.
                        Mono.fromSupplier(publishingVersions::peek)
                            .filter(this::checkHeaderDownloaded)
                            .filter(this::checkContentGenerated)
                            .flatMap(
                                v -> {
                                  Path versionFolder = updatesStorage.getUpdateFolder(v);
                                  Guts2Update update = new Guts2FullUpdate(versionFolder);
                                  // Publishes only while storage still resolves a version for that
                                  // folder; otherwise the entry is simply dropped.
                                  if (updatesStorage.getUpdateVersion(update).isPresent()) {
                                    publishUpdate(update);
                                  } else {
                                    publishingVersions.remove(v);
                                  }
                                  return Mono.empty();
                                })
                            .block();
                      }
                    });
      }
    }
  }

  /**
   * When the header is missing, the version leaves the queue and a header download is requested.
   * If HeaderAvailableEvent and then ArchiveAvailableEvent follow, the handlers below queue it
   * again.
   */
  private boolean checkHeaderDownloaded(UpdateVersion version) {
    if (Files.exists(Guts2Update.headerPath(updatesStorage.getUpdateFolder(version)))) {
      logger.debug("Header for {} already exists", version.getName() + ":" + version.getVersion());
      return true;
    } else {
      logger.debug("Start header download: {}", version.getName() + ":" + version.getVersion());
      publishingVersions.remove(version);
      downloadService.downloadHeader(version);
      return false;
    }
  }

  /**
   * A false return from downloadContent lets the version go on to publishing; a true return drops
   * it from the queue and leaves re-queuing to archiveAvailable.
   */
  private boolean checkContentGenerated(UpdateVersion version) {
    if (!downloadService.downloadContent(version)) {
      return true;
    } else {
      publishingVersions.remove(version);
      return false;
    }
  }

  /**
   * computeIfAbsent also stores 0 for a channel BackWeb has no time for, so any positive GUTS2
   * version of that channel counts as newer.
   */
  private boolean laterThanBackwebVersion(UpdateVersion channelVersion) {
    long backwebVersionTime =
        bwUpdateTimesByChannel.computeIfAbsent(channelVersion.getName(), k -> 0L);
    long guts2Version = channelVersion.getVersion();

    if (channelVersion.getName().equalsIgnoreCase("aspam")) {
      /*
       * ASPAM uses update timestamps in format YYYYMMDDhhmmss
       * (e.g. 20160216114135) instead of seconds since epoch.
       * In order to ensure that such timestamps are compared correctly
       * with epochs let's just drop time component
       */
      if (guts2Version > Instant.now().getEpochSecond()
      ) { // Version number is in format YYYYMMDDhhmmss since
        // it's larger than current
        // time in seconds since epoch
        LocalDate versionDate =
            LocalDate.parse(
                String.valueOf(guts2Version).substring(0, 8), DateTimeFormatter.ofPattern("yyyyMMdd"));
        guts2Version = versionDate.atStartOfDay().toInstant(ZoneOffset.UTC).getEpochSecond();
      }
    }
    logger.debug(
        "Compare \"{}\": bw version = \"{}\", guts2 version = \"{}\"",
        channelVersion.getName(),
        backwebVersionTime,
        guts2Version);
    // The comparison is strict, so a version equal to BackWeb's time is not republished.
    return backwebVersionTime < guts2Version;
  }

  @EventListener(NewVersionAvailableEvent.class)
  public void newVersionAvailable(NewVersionAvailableEvent event) {
    UpdateVersion version = event.getVersion();
    // Older queued versions of the channel are removed before the header is requested, so the loop
    // won't publish a version that is about to be superseded.
    if (bwChannelNames.contains(version.getName())) {
      publishingVersions.removeIf(
          v -> v.getName().equals(version.getName()) && v.getVersion() < version.getVersion());
      downloadService.downloadHeader(version);
    }
  }

  @EventListener(HeaderAvailableEvent.class)
  public void headerAvailable(HeaderAvailableEvent event) {
    UpdateVersion version = event.getVersion();
    if (bwChannelNames.contains(version.getName())) {
      // Starts the content download once a header exists for a served channel.
      downloadService.downloadContent(version);
    }
  }

  @EventListener(ArchiveAvailableEvent.class)
  public void archiveAvailable(ArchiveAvailableEvent event) {
    if (!bwChannelNames.contains(event.getChannelName())) {
      return;
    }

    Guts2Update update = event.getUpdate();
    Path headerFilePath = update.getHeaderPath();

    // A missing header throws out of the listener, and the version is not queued.
    if (Files.notExists(headerFilePath)) {
      logger.error("\"{}\" is not found in \"{}\"", HEADER_FILENAME, update.getUpdateFolder());

      throw new IllegalArgumentException("GUTS2 header is not found");
    }

    updatesStorage
        .getUpdateVersion(update)
        .ifPresent(
            updateVersion -> {
              // Content is built here before queuing; publishUpdate calls buildContent again when
              // the version's turn comes.
              updatesStorage.buildContent(update);
              publishingVersions.coalesce(updateVersion);
            });
  }

  /**
   * Builds content, copies it into a new presentation directory, then runs three bwadmin commands
   * in order: add the "DB Updates" subchannel, add its "Main" export group, then add the
   * presentation. Their timeouts are 30 s, 30 s and 30 min. A failure is logged, not rethrown. The
   * finally removes the version from the queue, and deletes the presentation directory if one was
   * assigned.
   */
  private void publishUpdate(Guts2Update update) {
    UpdateVersion updateVersion = update.getUpdateVersion();
    Optional<Path> newPrsDirPath = Optional.empty();
    try {
      Optional<Path> optionalContentPath = updatesStorage.buildContent(update);

      if (optionalContentPath.isPresent()) {
        logger.info(
            "Installing update \"{}\" version \"{}\" ...",
            updateVersion.getName(),
            updateVersion.getVersion());

        // Assigned before bwadmin runs so the finally can delete the directory even when a command
        // fails.
        newPrsDirPath = Optional.of(createPrsDirectory(update, optionalContentPath));
        executeBwAdmin(
            30_000L,
            e -> logger.error("Cannot add subchannel using {}", bwAdminPath.getFileName()),
            getPlatformSpecificArgs("addsubchannel", "-name", "DB Updates"));
        executeBwAdmin(
            30_000L,
            e -> logger.error("Cannot add expgroup using {}", bwAdminPath.getFileName()),
            getPlatformSpecificArgs("addexpgroup", "-scname", "DB Updates", "-name", "Main"));
        executeBwAdmin(
            1_800_000L,
            e -> logger.error("Cannot publish update {} using {}", update.getUpdateFolder(), bwAdminPath.getFileName()),
            getPublishSpecificArgs(newPrsDirPath.get()));

        logger.info(
            "Installation of \"{}\" version \"{}\" (\"{}\"): Success",
            updateVersion.getName(),
            updateVersion.getVersion(),
            updateVersion.getTitle());
      } else {
        logger.error(
            "Backweb update content for \"{}\" version \"{}\" is not created",
            updateVersion.getName(),
            updateVersion.getVersion());
      }

    } catch (final Exception e) {
      logger.error(
          "Failed to install \"{}\" version \"{}\" (\"{}\")",
          updateVersion.getName(),
          updateVersion.getVersion(),
          updateVersion.getTitle(),
          e);
    } finally {
      newPrsDirPath.ifPresent(this::dropNewPrsBaseDirIfExists);
      publishingVersions.remove(updateVersion);
    }
  }

  /**
   * Empties the target directory, copies the built content into it, then writes presentation info
   * from the header's title, type and version through InfoIadGenerator.
   */
  private Path createPrsDirectory(Guts2Update update, Optional<Path> optionalContentPath) {
    Guts2Header guts2Header = update.getUpdateHeader();
    Path newPrsDirPath = getNewPrsDirPath(guts2Header);
    // fill folder with PRS content
    try {
      IOUtils.deleteDir(newPrsDirPath.toFile());
      FileUtils.copyDirectory(optionalContentPath.get().toFile(), newPrsDirPath.toFile());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    // save PRS info
    InfoIadGenerator infoIad = new InfoIadGenerator(newPrsDirPath);
    infoIad.persistInfoIad(
        guts2Header.getTitle(), guts2Header.getType(), guts2Header.getVersion());
    return newPrsDirPath;
  }

  /**
   * For type "av", version 42 and millis 1000 the name is av_42_1000. The millis keep repeated
   * publishes of one version in separate folders. Off Windows the name is only the prefix of a new
   * temp directory.
   */
  private Path getNewPrsDirPath(Guts2Header guts2Header) {
    String versionFolderName = guts2Header.getType() + "_" + guts2Header.getVersion() + "_" +
        System.currentTimeMillis();

    try {
      return newPrsBaseDirPath != null
          ? newPrsBaseDirPath.resolve(versionFolderName)
          : Files.createTempDirectory(versionFolderName);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private String[] getPublishSpecificArgs(Path newPrsDirPath) {
    // Windows bwadmin takes the presentation directory after -dir; other platforms use -localdir.
    String publishDirKey = Platform.currentPlatform().isWindows() ? "-dir" : "-localdir";
    return getPlatformSpecificArgs(
        "add_prs",
        "-scname",
        "DB Updates",
        "-egname",
        "Main",
        publishDirKey,
        newPrsDirPath.toString()
    );
  }

  private String[] getPlatformSpecificArgs(String... args) {
    // Windows gets "-serverdir" plus the base path appended; other platforms get "-q". For
    // example, (addsubchannel, -name, DB Updates) becomes [addsubchannel, -name, DB Updates, -q]
    // off Windows.
    Stream<String> argsStream = Stream.concat(Arrays.stream(args),
        Platform.currentPlatform().isWindows()
            ? Stream.of("-serverdir", ausBasePath)
            : Stream.of("-q"));
    return argsStream.toArray(String[]::new);
  }

  private void dropNewPrsBaseDirIfExists(Path newPrsDirPath) {
    try {
      // Delete failures are ignored so cleanup never replaces the publish outcome or stops the
      // queue removal after it.
      IOUtils.deleteDir(newPrsDirPath.toFile());
    } catch (IOException e) {
      // ignore and go on ..
    }
  }

  private Path getNewPrsBaseDirectory(String ausBasePath, String ausConfPath) {
    return getAusDirectory(ausBasePath, ausConfPath, "new_prss_base_dir");
  }

  private Path getPrsDbDirectory(String ausBasePath, String ausConfPath) {
    return getAusDirectory(ausBasePath, ausConfPath, "db_path");
  }

  /**
   * Reads a [directories] setting from server.cfg in the conf directory, strips one leading and
   * one trailing double quote, then replaces $SERVER_HOME with the base path. For example,
   * "$SERVER_HOME/db" with base /opt/aus gives /opt/aus/db. A read failure throws
   * UncheckedIOException, which aborts construction.
   */
  private Path getAusDirectory(String ausBasePath, String ausConfPath, String directorySetting) {
    File ausConfigFile = Paths.get(ausConfPath, BWSERVER_CONFIG).toFile();
    String newPrsBaseDirSetting;

    try (InputStream in = new FileInputStream(ausConfigFile)) {
      IniFile ausSettings = new IniFile(in);
      newPrsBaseDirSetting =
          ausSettings.getString("directories", directorySetting).replaceAll("^\"|\"$", "");
    } catch (IOException e) {
      logger.error("Cannot read config file at {}", ausConfigFile.getAbsolutePath());
      throw new UncheckedIOException(e);
    }

    String newPrsBaseDirName = newPrsBaseDirSetting.replace("$SERVER_HOME", ausBasePath);

    return Paths.get(newPrsBaseDirName);
  }

  /**
   * Runs bwadmin in the base directory and discards its output. The arguments are passed without
   * quote handling, so "DB Updates" stays one argument. A nonzero exit code or an IOException goes
   * to the handler for logging and is then thrown, which skips publishUpdate's remaining commands.
   */
  private void executeBwAdmin(long timeout, Consumer<Exception> handler, String... args) {
    CommandLine cl = new CommandLine(bwAdminPath.toFile());
    cl.addArguments(args, false);
    try {
      int result = ExecutionUtils.execute(cl, new File(ausBasePath), timeout, OutputStream.nullOutputStream());
      if (result != 0) {
        RuntimeException bwAdminFailed = new RuntimeException("bwadmin failed to execute with result = " + result);
        handler.accept(bwAdminFailed);
        throw bwAdminFailed;
      }
    } catch (IOException e) {
      handler.accept(e);
      throw new UncheckedIOException(e);
    }
  }

  private Path resolveBwAdminPath(Path ausBinPath) {
    // The platform's executable suffix is appended to "bwadmin".
    return ausBinPath.resolve(BWADMIN_FILENAME + Platform.currentPlatform().getExecutableSuffix());
  }

  public long getUsedDiskSpace() {
    // Sums the sizes of all files under the database directory, recursing into subdirectories.
    if ( Files.isDirectory(prsDbDirPath)) {
      return FileUtils.listFiles(prsDbDirPath.toFile(), null, true)
          .stream().mapToLong(File::length).sum();
    } else {
      return 0;
    }
  }

  /**
   * coalesce is synchronized, so its check, removal and offer happen as one step against other
   * coalesce calls. Example: with av:5 queued, coalesce(av:7) removes av:5 and adds av:7, and a
   * later coalesce(av:6) is skipped. The drain loop's peek and remove are plain concurrent-queue
   * operations and take no lock.
   */
  private static class UpdateVersionQueue extends ConcurrentLinkedQueue<UpdateVersion> {

    private static final long serialVersionUID = -5301148293633007131L;

    private synchronized void coalesce(UpdateVersion version) {
      if (stream()
          .anyMatch(
              q -> q.getName().equals(version.getName()) && q.getVersion() >= version.getVersion())) {
        // already in queue => skip
        return;
      }

      // remove old versions if needed
      removeIf(v -> v.getName().equals(version.getName()) && v.getVersion() < version.getVersion());

      // offer newest version for publishing
      offer(version);
    }
  }
}
