package com.telteno.fspms.guts2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telteno.common.guts2.download.Guts2UpdatesDownloader;
import com.telteno.common.guts2.download.Guts2UpdatesSource;
import com.telteno.common.guts2.exception.ResourceNotReadyException;
import com.telteno.common.guts2.exception.UpdateVersionExpiredException;
import com.telteno.common.guts2.updates.Guts2Diffs;
import com.telteno.common.guts2.updates.Guts2FullUpdate;
import com.telteno.common.guts2.updates.Guts2UpdatesStorage;
import com.telteno.common.guts2.updates.UpdateVersion;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.fspms.PolicyManagerServer;
import com.telteno.fspms.config.FspmsWebAppContext;
import com.telteno.fspms.proxy.StandalonePolicyManagerProxyConfig;
import com.telteno.fspms.service.guts2.download.DownloadUpdatesService;
import com.telteno.fspms.utils.reactive.BindPortsEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The update mirror of the standalone proxy (StandalonePolicyManagerProxyConfig, started as
 * PolicyManagerProxyStarter does) in isolated mode: the /guts2 host interface on 127.0.0.1, the
 * GUTS2 client of a downstream server and the offline import over the local IPC port.
 */
class Guts2UpdateMirrorTest {

    /**
     * Set as IPC.KEY for the proxy; the --update-definitions command run in the same JVM reads the
     * same system properties.
     */
    private static final String KEY = "test-ipc-key";
    /**
     * Every system property that startMirror sets, so that stopMirror can clear them all.
     */
    private static final List<String> PROPERTIES = List.of("dataPath", "upstreamPmHost", "isolatedMode", "hostModuleListeningInterface",
            "hostModulePort", "IPC.PORT", "IPC.KEY", "minFreeSpaceSizeMB");

    /**
     * Static, so one directory lives for the whole class; the mirror and client folders are
     * created under it.
     */
    @TempDir
    static Path temporary;
    private static Path dataPath;
    private static Path clientPath;

    private static AnnotationConfigApplicationContext context;
    private static String base;
    /**
     * The aquarius archive bytes, kept so downloads can be compared with them byte for byte.
     */
    private static byte[] archive;
    /**
     * Each version has a name, a version number, a cookie and a title. Number and cookie identify
     * the version in requests such as v=100;c=c100.
     */
    private static final UpdateVersion AQUARIUS = UpdateVersion.version("aquarius", 100, "c100", "Aquarius 100");
    private static final UpdateVersion NEREID_1 = UpdateVersion.version("nereid", 1, "c1", "Nereid 1");
    private static final UpdateVersion NEREID_2 = UpdateVersion.version("nereid", 2, "c2", "Nereid 2");

    @BeforeAll
    static void startMirror() throws Exception {
        dataPath = temporary.resolve("mirror");
        clientPath = temporary.resolve("client");
        // A fixed seed makes randomBytes repeatable, so tests rebuild the expected content instead
        // of storing it.
        archive = zip(Map.of("defs/main.db", randomBytes(100_000, 1)));
        Files.write(store(AQUARIUS).resolve("archive"), archive);
        // "nereid" 2 offers its archive and the diff from 1 (a.db changed, b.db removed, c.db added)
        Files.write(store(NEREID_1).resolve("archive"), zip(Map.of("a.db", randomBytes(3000, 11), "b.db", randomBytes(3000, 12))));
        Path nereid2 = store(NEREID_2);
        Files.write(nereid2.resolve("archive"), zip(Map.of("a.db", randomBytes(3000, 21), "c.db", randomBytes(3000, 23))));
        Files.createDirectories(nereid2.resolve("diffs"));
        // The diff file is named after the base version and its cookie. It holds the changed and
        // added files, and lists b.db under .guts2/deleted.
        Files.write(nereid2.resolve("diffs/1_c1"), zip(Map.of("a.db", randomBytes(3000, 21), "c.db", randomBytes(3000, 23),
                ".guts2/deleted", "b.db".getBytes(StandardCharsets.UTF_8))));

        // freePort closes its socket before returning, so the port is only likely to stay free
        // until the proxy binds it.
        int port = freePort();
        base = "http://127.0.0.1:" + port + "/guts2";
        System.setProperty("dataPath", dataPath.toString());
        System.setProperty("upstreamPmHost", "0.0.0.0");
        System.setProperty("isolatedMode", "true");
        System.setProperty("hostModuleListeningInterface", "127.0.0.1");
        System.setProperty("hostModulePort", Integer.toString(port));
        System.setProperty("IPC.PORT", Integer.toString(freePort()));
        System.setProperty("IPC.KEY", KEY);
        System.setProperty("minFreeSpaceSizeMB", "0");
        // Property sources are set up as the server's web context sets them up, so the
        // configuration reads dataPath and the other system properties in the same way.
        context = new AnnotationConfigApplicationContext() {
            @Override
            protected void initPropertySources() {
                super.initPropertySources();
                FspmsWebAppContext.configurePropertySources(this);
            }
        };
        context.register(StandalonePolicyManagerProxyConfig.class);
        context.refresh();
        // Published only after the refresh, as the event for binding ports; every HTTP test
        // depends on the host port listening.
        context.publishEvent(BindPortsEvent.INSTANCE);
    }

    @AfterAll
    static void stopMirror() {
        // Null when startMirror failed before the context was created.
        if (context != null) {
            context.close();
        }
        PROPERTIES.forEach(System::clearProperty);
    }

    @Test
    void downstreamClientDownloadsTheLatestVersionHeaderAndArchive() throws Exception {
        // Client storage in its own folder; none.zip is a path that is never created here.
        Guts2UpdatesStorage storage = new Guts2UpdatesStorage(clientPath.resolve("guts2"), clientPath.resolve("none.zip"));
        try (Guts2UpdatesSource source = source()) {
            Guts2UpdatesDownloader downloader = new Guts2UpdatesDownloader(source, storage);

            // refreshLatestVersions lists every channel, and the aquarius entry is compared by
            // number and cookie through cookieComparableVersion.
            UpdateVersion latest = downloader.refreshLatestVersions().stream().filter(v -> v.getName().equals("aquarius")).findAny().orElseThrow();
            assertEquals(AQUARIUS.cookieComparableVersion(), latest.cookieComparableVersion());
            assertEquals("Aquarius 100", latest.getTitle());

            // The header must equal the seeded text, and the client storage must parse the same
            // version back from it.
            Path header = downloader.downloadUpdateHeader(latest).orElseThrow();
            assertEquals(header(AQUARIUS), Files.readString(header));
            assertEquals(latest.cookieComparableVersion(), storage.getUpdateVersion(new Guts2FullUpdate(header.getParent())).orElseThrow().cookieComparableVersion());

            Path archivePath = downloader.downloadUpdateArchive(latest).orElseThrow();
            assertArrayEquals(archive, Files.readAllBytes(archivePath));
            // buildContent unpacks the downloaded archive, and defs/main.db must match the seeded
            // bytes.
            Path content = storage.buildContent(new Guts2FullUpdate(archivePath.getParent())).orElseThrow();
            assertArrayEquals(randomBytes(100_000, 1), Files.readAllBytes(content.resolve("defs/main.db")));
        }
    }

    @Test
    void clientHoldingThePreviousVersionDownloadsTheDiffAndRebuildsTheContent() throws Exception {
        // A separate client folder, so the nereid files here do not mix with those of other tests.
        Guts2UpdatesStorage storage = new Guts2UpdatesStorage(clientPath.resolve("diffs"), clientPath.resolve("none.zip"));
        try (Guts2UpdatesSource source = source()) {
            Guts2UpdatesDownloader downloader = new Guts2UpdatesDownloader(source, storage);
            // Version 1 must be fully stored on the client first, because the diff is applied to
            // it.
            downloader.downloadUpdateHeader(NEREID_1);
            storage.buildContent(new Guts2FullUpdate(downloader.downloadUpdateArchive(NEREID_1).orElseThrow().getParent())).orElseThrow();

            Path header = downloader.downloadUpdateHeader(NEREID_2).orElseThrow();
            downloader.downloadDiff(NEREID_2, NEREID_1).orElseThrow();
            // Guts2Diffs builds version 2 from the stored version 1 plus the diff: a.db is
            // replaced, c.db is added and b.db is removed by the deleted list.
            Path content = storage.buildContent(new Guts2Diffs(header.getParent(), NEREID_1)).orElseThrow();

            assertArrayEquals(randomBytes(3000, 21), Files.readAllBytes(content.resolve("a.db")));
            assertArrayEquals(randomBytes(3000, 23), Files.readAllBytes(content.resolve("c.db")));
            assertFalse(Files.exists(content.resolve("b.db")));
        }
    }

    @Test
    void archiveIsServedFromARangeStartAndAnInterruptedDownloadIsResumed() throws Exception {
        // The name comes from the download options, because /f serves only a name that the options
        // offered.
        String name = archiveName();
        // An open range from byte 1000 gets 206 with the rest of the file. For an archive of N
        // bytes the header reads bytes 1000-(N-1)/N.
        HttpResponse<byte[]> tail = get("/f/" + name, "bytes=1000-");
        assertEquals(206, tail.statusCode());
        assertEquals("bytes 1000-" + (archive.length - 1) + "/" + archive.length, tail.headers().firstValue("Content-Range").orElseThrow().trim());
        assertArrayEquals(Arrays.copyOfRange(archive, 1000, archive.length), tail.body());
        // A range starting at the last byte returns just that one byte.
        assertArrayEquals(new byte[]{archive[archive.length - 1]}, get("/f/" + name, "bytes=" + (archive.length - 1) + "-").body());
        // The closed range 0-99 gets 416 here, and so does a start equal to the length, one past
        // the last byte.
        assertEquals(416, get("/f/" + name, "bytes=0-99").statusCode());
        assertEquals(416, get("/f/" + name, "bytes=" + archive.length + "-").statusCode());
        // A range with an unknown unit is ignored, and the whole file comes back with 200.
        assertEquals(200, get("/f/" + name, "items=5-").statusCode());

        // the client continues a partial download, and starts over when its part is too long
        Guts2UpdatesStorage storage = new Guts2UpdatesStorage(clientPath.resolve("resumed"), clientPath.resolve("none.zip"));
        // An unfinished download is kept as archive.part beside the archive path.
        Path target = new Guts2FullUpdate(storage.getUpdateFolder(AQUARIUS)).getArchivePath();
        Files.createDirectories(target.getParent());
        Path part = target.resolveSibling("archive.part");
        try (Guts2UpdatesSource source = source()) {
            Guts2UpdatesDownloader downloader = new Guts2UpdatesDownloader(source, storage);
            // A 4321-byte prefix is continued from byte 4321, and the result must equal the whole
            // archive.
            Files.write(part, Arrays.copyOf(archive, 4321));
            assertArrayEquals(archive, Files.readAllBytes(downloader.downloadUpdateArchive(AQUARIUS).orElseThrow()));
            // A part 10 bytes longer than the archive cannot be a prefix of it, so the client
            // starts over, ends with the right bytes and leaves no part file.
            Files.write(part, new byte[archive.length + 10]);
            assertArrayEquals(archive, Files.readAllBytes(downloader.downloadUpdateArchive(AQUARIUS).orElseThrow()));
            assertFalse(Files.exists(part));
        }
    }

    @Test
    void diffFromAnUnknownBaseVersionIsRedirectedToTheLatestFullVersion() throws Exception {
        // Version 90 is stored nowhere on the mirror, so no diff from it can be built.
        UpdateVersion expiredBase = UpdateVersion.version("aquarius", 90, "c90");
        try (Guts2UpdatesSource source = source()) {
            Guts2UpdatesDownloader downloader = new Guts2UpdatesDownloader(source, new Guts2UpdatesStorage(clientPath.resolve("diff"), clientPath.resolve("none.zip")));
            // asked for the first time the mirror prepares the diff (503), finds no base and then redirects
            UpdateVersionExpiredException expired = await(() -> assertThrows(UpdateVersionExpiredException.class,
                    () -> downloader.downloadDiff(AQUARIUS, expiredBase)));
            // The exception carries the latest full version, so the client can fetch that version
            // instead of a diff.
            assertEquals(AQUARIUS.cookieComparableVersion(), expired.getLatestVersion().cookieComparableVersion());
        }
        // The same request made directly: a diff from pv=90;pc=c90 gets a 301 to the options of
        // the full version, with the base parameters dropped.
        HttpResponse<byte[]> redirect = get("/o;t=aquarius;v=100;c=c100;pv=90;pc=c90", null);
        assertEquals(301, redirect.statusCode());
        assertEquals(base + "/o;t=aquarius;v=100;c=c100", redirect.headers().firstValue("Location").orElseThrow());
    }

    @Test
    void malformedAndUnknownRequestsAreNotFound() throws Exception {
        // Each request must get 404: a non-numeric version, a missing cookie, a list request
        // without t, a 64-character name that was never offered (with or without a suffix), and a
        // cookie that does not match the stored version.
        assertEquals(404, get("/h;t=aquarius;v=1x;c=c100", null).statusCode());
        assertEquals(404, get("/o;t=aquarius;v=100", null).statusCode());
        assertEquals(404, get("/u", null).statusCode());
        assertEquals(404, get("/f/" + "ab".repeat(32), null).statusCode());
        assertEquals(404, get("/f/" + "ab".repeat(32) + "_archive", null).statusCode());
        assertEquals(404, get("/o;t=aquarius;v=100;c=other", null).statusCode());
        // An unknown channel is not an error; it gets an empty update list.
        assertEquals("{\"updates\":[]}", new String(get("/u;t=unknown", null).body(), StandardCharsets.UTF_8));
        // an unknown header is looked up once (503), then answered as missing
        assertEquals(503, get("/h;t=aquarius;v=101;c=c101", null).statusCode());
        // The lookup finishes in the background, so the check is retried until the same request
        // returns 404.
        await(() -> {
            assertEquals(404, get("/h;t=aquarius;v=101;c=c101", null).statusCode());
            return null;
        });
    }

    @Test
    void updateDefinitionsImportsTheOfflinePackageOnlyInIsolatedMode() throws Exception {
        UpdateVersion imported = UpdateVersion.version("hydra", 7, "c7", "Hydra 7");
        Path packagePath = dataPath.resolve("guts2-package.zip");
        // The offline package nests each version as name/version/header.json next to its archive,
        // which is itself a zip.
        Files.write(packagePath, zip(Map.of("hydra/7/header.json", header(imported).getBytes(StandardCharsets.UTF_8),
                "hydra/7/archive", zip(Map.of("hydra.db", randomBytes(500, 7))))));
        Path importedHeader = dataPath.resolve("guts2/hydra/7/header.json");

        // The command reads isolatedMode when it runs. Without it the import is refused and
        // nothing is written into the mirror storage.
        System.clearProperty("isolatedMode");
        try {
            assertTrue(updateDefinitions().contains("Could not import "));
        } finally {
            System.setProperty("isolatedMode", "true");
        }
        assertFalse(Files.exists(importedHeader));

        assertTrue(updateDefinitions().contains(" updates are successfully imported"));
        assertEquals(header(imported), Files.readString(importedHeader));
        // Refreshed here so that /u lists the imported version next to the seeded ones.
        context.getBean(DownloadUpdatesService.class).refreshChannelUpdates();
        assertTrue(new String(get("/u;t=hydra", null).body(), StandardCharsets.UTF_8).contains("\"version\":7"));

        // a file that is not a zip has nothing to import
        Files.writeString(packagePath, "not a zip");
        // A file that is not a zip gives a failure message.
        assertTrue(updateDefinitions().contains("Could not import F-Secure updates"));
        Files.delete(packagePath);
        // A missing package also gives the failure message.
        assertTrue(updateDefinitions().contains("Could not import "));
    }

    /**
     * The archive name the download options of the version offer (which also lets /f serve it).
     */
    private static String archiveName() throws Exception {
        // path() returns a missing node instead of null, so an absent field gives an empty name,
        // and the requests that use it then fail.
        return new ObjectMapper().readTree(get("/o;t=aquarius;v=100;c=c100", null).body()).path("guts2ar1").path("name").asText();
    }

    private static Guts2UpdatesSource source() {
        // A pooling client, as a downstream server uses; each test closes the source through
        // try-with-resources.
        return Guts2UpdatesSource.updatesSource(URI.create(base), ApacheHttpClientFactory.createPoolingHttpClient());
    }

    private static HttpResponse<byte[]> get(String path, String range) throws IOException, InterruptedException {
        // Each call builds a new request with a 30-second timeout, and sends the Range header only
        // when one is given.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(30));
        if (range != null) {
            request.header("Range", range);
        }
        // A new java.net.http client does not follow redirects by default, which lets the 301 test
        // see the redirect itself.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Runs PolicyManagerServer --update-definitions and returns what it printed.
     */
    private static String updateDefinitions() {
        // Both streams are swapped for one capture and restored in finally, so messages on either
        // stream end up in one string even if main throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8)) {
            System.setOut(capture);
            System.setErr(capture);
            PolicyManagerServer.main(new String[]{"--update-definitions"});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * Repeats the check while the mirror is still preparing what it needs for it.
     */
    private static <T> T await(Callable<T> check) throws Exception {
        // Retries every 50 ms for up to 30 seconds on a failed assertion or
        // ResourceNotReadyException. Any other exception ends the wait at once, and after the
        // deadline the last failure is rethrown.
        Instant deadline = Instant.now().plusSeconds(30);
        while (true) {
            try {
                return check.call();
            } catch (AssertionError | ResourceNotReadyException e) {
                if (Instant.now().isAfter(deadline)) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * The folder of the version in the mirror's storage, with its header.
     */
    private static Path store(UpdateVersion version) throws IOException {
        // The layout is guts2/<name>/<version number>, for example guts2/nereid/2 for NEREID_2;
        // the cookie appears only inside the header.
        Path folder = dataPath.resolve("guts2").resolve(version.getName()).resolve(Long.toString(version.getVersion()));
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("header.json"), header(version));
        return folder;
    }

    private static String header(UpdateVersion version) {
        // The downloader's copy is compared with this exact text, so the mirror must serve the
        // stored header unchanged.
        return String.format("{\"name\":\"%s\",\"version\":%d,\"cookie\":\"%s\",\"title\":\"%s\"}",
                version.getName(), version.getVersion(), version.getCookie(), version.getTitle());
    }

    /**
     * Entries are written in Map.of iteration order, which is unspecified. Tests therefore compare
     * contents file by file, except the aquarius archive, whose one stored array is the reference.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * java.util.Random is deterministic for a seed, so the same size and seed always give the same
     * bytes.
     */
    private static byte[] randomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * Port 0 lets the system pick a free port, which is read back before the socket closes.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
