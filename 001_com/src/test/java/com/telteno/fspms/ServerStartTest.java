package com.telteno.fspms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Starts the server with the README's start script, as a user would, and talks to it.
 */
class ServerStartTest {

    private static final Path ROOT = Path.of(System.getProperty("user.dir"));
    private static final Path DATA = ROOT.resolve("target/start-test-data");
    private static final Map<String, String> SETTINGS = Map.of(
            "FSPMS_DATA", DATA.toString(), "IPC_PORT", "18079", "IPC_KEY", "start-test",
            "HOST_PORT", "18880", "HOST_HTTPS_PORT", "18443", "ADMIN_PORT", "18080", "AUS_PORT", "18082");

    @Test
    void startsAnswersAndStops() throws Exception {
        FileUtils.deleteDirectory(DATA.toFile());
        Files.createDirectories(DATA);
        Process server = script().redirectErrorStream(true).redirectOutput(DATA.resolve("console.log").toFile()).start();
        try {
            String status = "";
            for (int i = 0; i < 180 && !status.contains("Server is OK"); i++) {
                TimeUnit.SECONDS.sleep(1);
                assertTrue(server.isAlive(), "the server ended during its start");
                status = run("--status");
            }
            assertTrue(status.contains("Server is OK"), status);
            // the IPC port opens just before the start line is written
            Path stdout = DATA.resolve("logs/fspms-stderrout.log");
            for (int i = 0; i < 50 && !Files.readString(stdout).contains("Policy Manager Server started @"); i++) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
            assertTrue(Files.readString(stdout).contains("Policy Manager Server started @"));

            HttpResponse<String> version = get("http://localhost:18880/fsms/fsmsh.dll?FSMSCommand=GetVersion");
            assertEquals(200, version.statusCode());
            assertTrue(version.body().matches("(?s).*\\d+\\.\\d+.*"), version.body());

            HttpResponse<String> welcome = get("http://localhost:18880/");
            assertEquals(200, welcome.statusCode());
            assertTrue(welcome.body().contains("The Policy Manager Server is running"), welcome.body());

            // the admin port asks an anonymous user to log in
            HttpResponse<String> admin = get("https://localhost:18080/");
            assertEquals(302, admin.statusCode(), "admin port answered " + admin.statusCode());
            assertEquals("https://localhost:18080/login", admin.headers().firstValue("Location").orElse(""));
            HttpResponse<String> login = get("https://localhost:18080/login");
            assertEquals(200, login.statusCode());
            assertTrue(login.body().contains("name=\"password\""), login.body());

            // offline updates are imported in isolated mode only
            assertTrue(run("--update-definitions").contains("Could not import F-Secure updates"));

            assertTrue(run("--stop").contains("Server successfully stopped"));
            assertTrue(server.waitFor(60, TimeUnit.SECONDS), "the server did not end after --stop");
        } finally {
            server.destroyForcibly();
        }
    }

    private static ProcessBuilder script(String... args) {
        String[] command = new String[args.length + 1];
        command[0] = ROOT.resolve("001_com/src/main/dist/bin/fspms").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        ProcessBuilder builder = new ProcessBuilder(command).directory(ROOT.toFile());
        builder.environment().putAll(SETTINGS);
        return builder;
    }

    private static String run(String command) throws IOException, InterruptedException {
        File out = DATA.resolve("command.log").toFile();
        Process process = script(command).redirectErrorStream(true).redirectOutput(out).start();
        process.waitFor(60, TimeUnit.SECONDS);
        return Files.readString(out.toPath());
    }

    private static HttpResponse<String> get(String uri) throws Exception {
        return client().send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpClient client() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        return HttpClient.newBuilder().sslContext(tls).connectTimeout(Duration.ofSeconds(10)).build();
    }
}
