package com.telteno.fspms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The README's start script, run by the tests as a user runs it, with the environment of one node
 * (its data directory FSPMS_DATA, ports and IPC key).
 */
public final class StartScript {
    private static final Path ROOT = Path.of(System.getProperty("user.dir"));

    private StartScript() {
    }

    /**
     * The script path comes first and args follow it unchanged. The node's variables are put over
     * the inherited environment, so they override variables of the same name.
     */
    public static ProcessBuilder script(Map<String, String> node, String... args) {
        String[] command = new String[args.length + 1];
        command[0] = ROOT.resolve("001_com/src/main/dist/bin/fspms").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        ProcessBuilder builder = new ProcessBuilder(command).directory(ROOT.toFile());
        builder.environment().putAll(node);
        return builder;
    }

    /** Runs one command of the script (--status, --stop, --update-definitions) and returns what it printed. */
    public static String run(Map<String, String> node, String command) throws IOException, InterruptedException {
        // Redirecting to the file truncates it, so the text returned belongs to this command
        // alone.
        File out = data(node).resolve("command.log").toFile();
        Process process = script(node, command).redirectErrorStream(true).redirectOutput(out).start();
        // The result of waitFor is not checked. After 60 s the log is read as it stands.
        process.waitFor(60, TimeUnit.SECONDS);
        return Files.readString(out.toPath());
    }

    /** Starts the node, its output in console.log of its data directory, and waits until --status says it is OK. */
    public static Process start(Map<String, String> node) throws Exception {
        Files.createDirectories(data(node));
        Process process = script(node).redirectErrorStream(true).redirectOutput(data(node).resolve("console.log").toFile()).start();
        try {
            String status = "";
            // This checks up to 180 times, one second apart. It fails at once if the script
            // process has ended.
            for (int i = 0; i < 180 && !status.contains("Server is OK"); i++) {
                TimeUnit.SECONDS.sleep(1);
                assertTrue(process.isAlive(), "the node ended during its start, see " + data(node));
                status = run(node, "--status");
            }
            assertTrue(status.contains("Server is OK"), status);
            return process;
        } catch (Exception | AssertionError e) {
            process.destroyForcibly();
            throw e;
        }
    }

    private static Path data(Map<String, String> node) {
        return Path.of(node.get("FSPMS_DATA"));
    }
}
