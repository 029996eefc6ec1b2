package com.telteno.psp.service.su;

import com.telteno.psp.service.su.FileVersionStore.SoftwareUpdaterFile;
import com.telteno.psp.service.su.downloading.FileDownloader;
import com.telteno.psp.service.su.manifest.ManifestUpdated;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.utils.DateUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.xml.sax.SAXException;

/**
 * Keeps the database files of the 9.3 updater SDK in the local cache. Each file is downloaded only
 * when newer than the cached copy; its HTTP date becomes the file version, and the newest date of
 * a round becomes the database release date.
 */
public class XmlDbUpdaterSdk93 implements XmlDbUpdater {

    /** Where the vendor publishes the 9.3 database files; system property swupDbServerUrl overrides it. */
    public static final String DEFAULT_SERVER_URL = "http://updates.example/swup/db/v93/";

    private static final SoftwareUpdaterVersion SDK_VERSION = SoftwareUpdaterVersion.IVANTI_9_3;

    private final FileDownloader fileDownloader;
    private final LocalFileCache localFileCache;
    private final CommonSoftwareUpdatesDbUpdateService dbUpdateService;
    private final ApplicationEventPublisher eventPublisher;
    private final String serverUrl;

    public XmlDbUpdaterSdk93(FileDownloader fileDownloader, LocalFileCache localFileCache,
                             CommonSoftwareUpdatesDbUpdateService dbUpdateService,
                             ApplicationEventPublisher eventPublisher) {
        this.fileDownloader = fileDownloader;
        this.localFileCache = localFileCache;
        this.dbUpdateService = dbUpdateService;
        this.eventPublisher = eventPublisher;
        String url = System.getProperty("swupDbServerUrl", DEFAULT_SERVER_URL);
        // Ensures a separator before the file name, e.g. ".../v93" and "a.xml" give
        // ".../v93/a.xml".
        this.serverUrl = url.endsWith("/") ? url : url + "/";
    }

    @Override
    public void update() throws IOException {
        Long releaseDate = null;
        boolean manifestUpdated = false;
        // An IOException for one file ends the round. Versions of files already stored are kept,
        // but the release date and the event are skipped.
        for (SoftwareUpdaterFile file : SoftwareUpdaterFile.values()) {
            String version = updateFile(file);
            if (version != null) {
                // parseDate gives null when the version is not an HTTP date, and the current time
                // is used instead.
                Date date = DateUtils.parseDate(version);
                long time = date != null ? date.getTime() : System.currentTimeMillis();
                // Only files changed this round count, and the release date is the newest of their
                // dates.
                releaseDate = releaseDate == null ? time : Math.max(releaseDate, time);
                // Stays true once the manifest changed, whatever later files do.
                manifestUpdated |= file == SoftwareUpdaterFile.PARTNER_MANIFEST;
            }
        }
        if (releaseDate != null) {
            // Also tells listeners that the file versions changed.
            dbUpdateService.updateDatabaseReleaseDate(releaseDate);
        }
        if (manifestUpdated) {
            eventPublisher.publishEvent(new ManifestUpdated());
        }
    }

    /**
     * Returns the new version, or null when the cached file is current.
     */
    private String updateFile(SoftwareUpdaterFile file) throws IOException {
        String fileName = file.getFileName();
        // Without a cached copy the stored version is meaningless, so the file is fetched anew.
        String currentVersion = localFileCache.cachedFile(fileName).isFile()
                ? dbUpdateService.getFileVersion(file, SDK_VERSION) : null;
        // Downloading to a separate file leaves the cached copy untouched until the new one passes
        // the check.
        Path download = localFileCache.createTempFile(fileName);
        try {
            String version = fileDownloader.download(serverUrl + fileName, currentVersion, download);
            if (version == null) {
                return null;
            }
            // The file is checked before it is stored, and its version is recorded only after
            // storing. A failure leaves the old file and version, so the file is fetched again
            // next round.
            checkWellFormedXml(download, fileName);
            localFileCache.store(fileName, download);
            dbUpdateService.setFileVersion(file, SDK_VERSION, version);
            return version;
        } finally {
            // Runs on every path, including not-newer results and failed checks.
            Files.deleteIfExists(download);
        }
    }

    /**
     * Keeps an error page or a truncated download from replacing a good database file.
     */
    private static void checkWellFormedXml(Path file, String fileName) throws IOException {
        // Only .xml files are parsed; other files are stored unchecked.
        if (!fileName.endsWith(".xml")) {
            return;
        }
        try (InputStream in = Files.newInputStream(file)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Any DOCTYPE makes the parse fail, so such a file is rejected and no external DTD or
            // entity is read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Only well-formedness is checked; the parsed document is discarded.
            factory.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Downloaded " + fileName + " is not a valid XML file", e);
        }
    }
}
