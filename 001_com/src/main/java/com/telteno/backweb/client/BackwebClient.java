package com.telteno.backweb.client;

import com.telteno.backweb.util.BwMessageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Client of the local Backweb (AUS) server, used to read what the server currently publishes.
 * A session starts with initBwClient, whose reply (the client details, carrying the Backweb id)
 * is then sent to list the presentations; presentation files are fetched block by block.
 */
public class BackwebClient {
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private final URI serverUri;
    private final String bwId;
    private final HttpClient httpClient;

    private BackwebClient(String host, int port, String bwId) {
        // The URI has no path, and the paths resolved against it start with '/', so each request
        // goes to exactly that path.
        this.serverUri = URI.create("http://" + host + ":" + port);
        this.bwId = bwId;
        this.httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    }

    /**
     * Registers this client (under its Backweb id, when it has one) and returns the client
     * details the server replies with.
     */
    public byte[] initBwClient() throws IOException, InterruptedException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("command", "init");
        // buildMessage leaves out a null bw_id, so on first contact only the command is sent.
        fields.put("bw_id", bwId);
        return post("/BWClient/init", BwMessageUtils.buildMessage(fields));
    }

    public Set<Presentation> getPresentations(byte[] clientDetails) throws IOException, InterruptedException {
        byte[] reply = post("/BWClient/presentations", clientDetails);
        Set<Presentation> presentations = new LinkedHashSet<>();
        // Each line that matches gives the id, cookie and block size, and any other line is
        // ignored. A number too large for long or int throws NumberFormatException. Identical
        // entries collapse into one.
        for (String[] fields : BwMessageUtils.parseAll(reply, BwMessageUtils.PRESENTATION_PATTERN)) {
            presentations.add(new Presentation(Long.parseLong(fields[0]), fields[1], Integer.parseInt(fields[2])));
        }
        return presentations;
    }

    /**
     * Reads a whole file of a presentation, requesting blockSize bytes at a time (all at once when
     * blockSize is not positive or the server ignores ranges).
     */
    public InputStream getPresentationFile(long prsId, String prsCookie, String fileName, int blockSize)
            throws IOException, InterruptedException {
        URI uri = serverUri.resolve("/BWClient/prs/" + prsId + "/" + encode(fileName) + "?cookie=" + encode(prsCookie));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        long offset = 0;
        while (true) {
            HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET();
            if (blockSize > 0) {
                // The Range header is inclusive at both ends, so offset 0 with blockSize 4096 asks
                // for bytes=0-4095, and the next request asks for bytes=4096-8191.
                request.header("Range", "bytes=" + offset + "-" + (offset + blockSize - 1));
            }
            HttpResponse<byte[]> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            int status = response.statusCode();
            // A 200 on the first request means the server sent the whole file and ignored the
            // range. The body is returned as is. A 200 on a later request falls through to the
            // error below.
            if (status == 200 && offset == 0) {
                return new ByteArrayInputStream(response.body());
            }
            if (status == 416 && offset > 0) {
                break; // the previous block ended exactly at the end of the file
            }
            // Any other status fails the whole read, and the blocks gathered so far are dropped.
            if (status != 206) {
                throw new IOException("Cannot read " + fileName + " of presentation " + prsId + ": HTTP " + status);
            }
            byte[] block = response.body();
            content.write(block);
            offset += block.length;
            // The total size is the part after the last '/' of Content-Range, so "bytes
            // 0-4095/10000" gives 10000. A "*" or a missing header gives -1, meaning unknown.
            long total = response.headers().firstValue("Content-Range")
                    .map(range -> range.substring(range.lastIndexOf('/') + 1))
                    .filter(size -> size.matches("\\d+"))
                    .map(Long::parseLong)
                    .orElse(-1L);
            // The loop stops on a short block, on an empty block, or once the known total is
            // reached. With blockSize 0 or less, a 206 reply ends only by an empty block or by
            // reaching the total.
            if (block.length < blockSize || block.length == 0 || (total >= 0 && offset >= total)) {
                break;
            }
        }
        return new ByteArrayInputStream(content.toByteArray());
    }

    private byte[] post(String path, byte[] body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(serverUri.resolve(path))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build();
        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 is an IOException, and the body is discarded.
        if (response.statusCode() != 200) {
            throw new IOException("Backweb server " + serverUri + path + " replied HTTP " + response.statusCode());
        }
        return response.body();
    }

    private static String encode(String value) {
        // URLEncoder encodes for HTML forms and writes a space as '+'. Changing it to %20 keeps
        // spaces literal in both the path and the query. A null value is sent as an empty one.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static final class Builder {
        /**
         * The port stays 0 unless serverAddress is called.
         */
        private String host = "127.0.0.1";
        private int port;
        private String bwId;

        private Builder() {
        }

        public static Builder backwebClient() {
            return new Builder();
        }

        public Builder serverAddress(String host, int port) {
            this.host = host;
            this.port = port;
            return this;
        }

        /**
         * Id this installation got from the server earlier; null for a first contact.
         */
        public Builder bwId(String bwId) {
            this.bwId = bwId;
            return this;
        }

        public BackwebClient build() {
            return new BackwebClient(host, port, bwId);
        }
    }
}
