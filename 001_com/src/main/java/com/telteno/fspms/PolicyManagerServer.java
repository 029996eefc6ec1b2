/*
 * Serves as the command-line entry point. No argument or "--start" launches either a proxy or a
 * full server in this JVM. "--status", "--update-definitions" and "--stop" instead reach an
 * already running instance over a loopback socket on port IPC.PORT: they send IPC.KEY and the
 * command word, each as one line, and succeed only if the first reply line is the expected word.
 * The exit code is 2 for bad arguments, 3 when any cause of a failure is a
 * ServerMisconfigurationException, and 1 for any other failure.
 */
package com.telteno.fspms;

import com.telteno.fspms.config.ServerMisconfigurationException;
import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class PolicyManagerServer {

    private static final String START_COMMAND = "--start";
    private static final String STATUS_COMMAND = "--status";
    private static final String UPDATE_DEF_COMMAND = "--update-definitions";
    private static final String STOP_COMMAND = "--stop";

    private static final int INTERNAL_ERROR_EXIT_CODE = 1;
    private static final int INVALID_ARGUMENTS_EXIT_CODE = 2;
    private static final int SERVER_MISCONFIGURATION_EXIT_CODE = 3;


    public static boolean isStartedFromIntegrationTests() {
        // An absent "it" property parses as false.
        return Boolean.parseBoolean(System.getProperty("it"));
    }

    public static void main(String[] args) {
        new PolicyManagerServer().run(args);
    }

    /**
     * Checks if server is running
     */
    public static boolean isServerRunning() {
        // True only if the first reply line is exactly "OK"; a refused connection gives false.
        return sendCommand("status", "OK");
    }

    /**
     * Attempts to stop server
     */
    static void stopServer() {
        if (sendCommand("stop", "Stopped")) {
            println("Server successfully stopped");
        } else {
            System.err.println("Could not stop server, ensure that valid IPC.KEY and IPC.PORT are specified");
        }
    }

    // -----------------------
    // Private
    // -----------------------

    private static boolean sendCommand(String command, String expectedResponse) {
        // IPC.PORT must be set to a number; if it is missing or not numeric, a
        // NumberFormatException escapes the catches below and run exits with code 1.
        int stopPort = Integer.parseInt(System.getProperty("IPC.PORT"));
        String stopSecret = System.getProperty("IPC.KEY");

        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), stopPort)) {
            try (OutputStream out = s.getOutputStream()) {
                // Sends two CRLF-terminated lines, key first and then command, e.g.
                // "k\r\nstop\r\n".
                out.write((stopSecret + "\r\n" + command + "\r\n").getBytes());
                try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                    // readLine returns null if the peer closes without replying, and equals(null)
                    // is false, so that counts as failure.
                    String response = in.readLine();
                    return expectedResponse.equals(response);
                }
            }
        } catch (UnknownHostException ignored) {
            throw new RuntimeException(ignored);
        } catch (IOException ex) {
            // Connection and I/O failures become false, so callers print a message instead of
            // throwing.
            return false;
        }
    }

    private static void println(String s) {
        System.out.println(s);
    }

    public void run(String[] args) {
        if (!validateArguments(args)) {
            // Exits before any command runs, e.g. for two arguments or an unknown flag.
            System.exit(INVALID_ARGUMENTS_EXIT_CODE);
        }

        try {
            execute(args.length == 0 ? START_COMMAND : args[0]);

        } catch (Throwable ex) {
            ex.printStackTrace();

            // The causal chain includes ex itself, so a ServerMisconfigurationException thrown
            // directly by a starter also gives code 3.
            if (Throwables.getCausalChain(ex).stream().anyMatch(ServerMisconfigurationException.class::isInstance)) {
                System.exit(SERVER_MISCONFIGURATION_EXIT_CODE);
            }
            System.exit(INTERNAL_ERROR_EXIT_CODE);
        }
    }

    private void execute(String arg) throws Exception {
        switch (arg) {
            case START_COMMAND:
                startServer();
                break;

            case STATUS_COMMAND:
                requestStatus();
                break;

            case UPDATE_DEF_COMMAND:
                updateDefinitions();
                break;

            case STOP_COMMAND:
                stopServer();
                break;

            default:
                // Arguments already passed validateArguments, which accepts only the four handled
                // words, so this branch is reached only if the two lists disagree.
                throw new RuntimeException();
        }
    }

    private void startServer() throws Exception {
        createServerStarter().start();
    }

    protected ServerStarter createServerStarter() {
        // A proxy node is one with upstreamPmHost set or psbProxyMode true; any other node starts
        // the full server.
        return ProxyInstanceChecker.isProxyNode() ? PolicyManagerProxyStarter.policyManagerProxyStarter() : PolicyManagerServerStarter.policyManagerServerStarter();
    }

    private void requestStatus() {
        if (isServerRunning()) {
            println("Server is OK");
        } else {
            System.err.println("There is some problem, ensure that valid IPC.KEY and IPC.PORT are specified");
        }
    }

    private void updateDefinitions() {
        if (System.getProperty("IPC.KEY") == null) {
            // The default key applies only when none was given, and only to this command's
            // process.
            System.setProperty("IPC.KEY", "secret");
        }
        if (sendCommand("update-definitions", "OK")) {
            println("F-Secure updates are successfully imported");
        } else {
            System.err.println("Could not import F-Secure updates. Check that the Server is running in a special mode without access to the Internet");
        }
    }

    private boolean validateArguments(String[] args) {
        // For example, [] and ["--stop"] pass, while ["--stop", "x"] and ["--help"] fail.
        return args.length == 0 || (args.length == 1 && Set.of(START_COMMAND, STATUS_COMMAND, UPDATE_DEF_COMMAND, STOP_COMMAND).contains(args[0]));
    }
}
