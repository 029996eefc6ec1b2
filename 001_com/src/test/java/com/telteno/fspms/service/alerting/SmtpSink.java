/*
 * A minimal SMTP server on loopback for tests. The constructor binds a socket and starts a daemon
 * thread, which accepts one connection at a time and runs the command dialogue. Each finished DATA
 * block is parsed into a JavaMail MimeMessage and put on a blocking queue, together with the
 * accepted recipients and any AUTH PLAIN login. The test thread reads that queue through next()
 * and pending(). Recipients named in the constructor get 550 at RCPT, and every other command is
 * accepted. close() closes the socket, which ends the accept loop.
 */
package com.telteno.fspms.service.alerting;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * An SMTP server on 127.0.0.1 that speaks the plain SMTP dialogue, refuses the given recipients
 * (550) and keeps each received message.
 */
public final class SmtpSink implements AutoCloseable {

    /**
     * One received message. recipients holds only the addresses accepted at RCPT.
     */
    public static final class Mail {
        final List<String> recipients;
        public final MimeMessage message;
        /**
         * The user name and password the client logged in with (AUTH PLAIN), or null.
         */
        final String credentials;

        Mail(List<String> recipients, MimeMessage message, String credentials) {
            this.recipients = recipients;
            this.message = message;
            this.credentials = credentials;
        }

        String subject() throws Exception {
            return message.getSubject();
        }

        /**
         * The text of the message, or of its first (possibly nested) part.
         */
        String body() throws Exception {
            Object content = message.getContent();
            // Takes the first part at each level, so a multipart nested twice yields the text of
            // its first innermost part.
            while (content instanceof MimeMultipart) {
                content = ((MimeMultipart) content).getBodyPart(0).getContent();
            }
            return content.toString();
        }
    }

    private final ServerSocket serverSocket;
    private final Set<String> refused;
    /**
     * The queue hands messages from the server thread to the test thread.
     */
    private final BlockingQueue<Mail> mails = new LinkedBlockingQueue<>();

    /**
     * Port 0 lets the system choose a free port.
     */
    public SmtpSink(String... refusedRecipients) throws IOException {
        this(0, refusedRecipients);
    }

    SmtpSink(int port, String... refusedRecipients) throws IOException {
        serverSocket = new ServerSocket();
        // SO_REUSEADDR is set before bind, so a port that was just released can be bound again.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // Set.of throws if the same refused recipient is given twice.
        refused = Set.of(refusedRecipients);
        Thread thread = new Thread(this::serve, "smtp-sink");
        // As a daemon thread, an unclosed sink does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    /**
     * The host:port form that the mail server settings take.
     */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /**
     * The next message received, waiting up to 10 seconds.
     */
    public Mail next() throws InterruptedException {
        // poll returns null on timeout, and assertNotNull turns that into a test failure.
        Mail mail = mails.poll(10, TimeUnit.SECONDS);
        assertNotNull(mail, "no message reached the SMTP server");
        return mail;
    }

    /**
     * Messages received so far and not taken by next().
     */
    int pending() {
        // Returns at once, so a message still being received is not counted.
        return mails.size();
    }

    private void serve() {
        // After close(), accept throws, the exception is swallowed, and isClosed() ends the loop.
        while (!serverSocket.isClosed()) {
            // Serves one client at a time, and the socket is closed when its conversation ends.
            try (Socket socket = serverSocket.accept()) {
                converse(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)),
                        new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // closed, or the client went away
            }
        }
    }

    private void converse(BufferedReader in, Writer out) throws IOException {
        reply(out, "220 localhost SMTP sink");
        List<String> recipients = new ArrayList<>();
        String credentials = null;
        String line;
        while ((line = in.readLine()) != null) {
            // Only the first four characters are upper-cased, so "rcpt to:<a@b>" becomes RCPT.
            // Shorter lines use the whole line, and unknown commands such as NOOP fall to the
            // default 250.
            String command = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
            switch (command) {
                case "EHLO":
                case "HELO":
                    // A multi-line reply in which "250-" marks continuation; it advertises AUTH
                    // PLAIN as the only extension.
                    reply(out, "250-localhost\r\n250 AUTH PLAIN");
                    break;
                case "AUTH":
                    String[] words = line.split(" ");
                    // When AUTH PLAIN comes without an initial response, the sink sends 334 and
                    // reads the base64 text from the next line.
                    if (words.length < 3) {
                        reply(out, "334 ");
                        words = new String[]{"AUTH", "PLAIN", in.readLine()};
                    }
                    // authorization id, user name and password, separated by NUL
                    String[] plain = new String(Base64.getDecoder().decode(words[2]), StandardCharsets.UTF_8).split("\0");
                    // For example, "\0mailer\0s3cret" splits into "", "mailer" and "s3cret",
                    // giving "mailer:s3cret".
                    credentials = plain[1] + ":" + plain[2];
                    reply(out, "235 2.7.0 Authentication successful");
                    break;
                case "MAIL":
                    // MAIL starts a new transaction, dropping recipients left from an earlier
                    // message on the same connection.
                    recipients = new ArrayList<>();
                    reply(out, "250 OK");
                    break;
                case "RCPT":
                    String recipient = line.substring(line.indexOf('<') + 1, line.lastIndexOf('>'));
                    if (refused.contains(recipient)) {
                        reply(out, "550 5.1.1 <" + recipient + ">: mailbox unavailable");
                    } else {
                        recipients.add(recipient);
                        reply(out, "250 OK");
                    }
                    break;
                case "DATA":
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder data = new StringBuilder();
                    // Reads until a line holding a single dot. A line starting with ".." loses one
                    // dot to undo SMTP dot-stuffing, and CRLF is added back because readLine
                    // strips line ends.
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                    }
                    // Credentials stay null unless this connection sent AUTH.
                    mails.add(new Mail(recipients, parse(data.toString()), credentials));
                    reply(out, "250 OK queued");
                    break;
                case "QUIT":
                    reply(out, "221 Bye");
                    // Returning ends the conversation, and serve() then closes the socket.
                    return;
                default:
                    reply(out, "250 OK");
            }
        }
    }

    /**
     * A MessagingException is wrapped as an IOException, which serve() swallows, ending that
     * connection with no Mail queued.
     */
    private static MimeMessage parse(String data) throws IOException {
        try {
            return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    private static void reply(Writer out, String text) throws IOException {
        out.write(text + "\r\n");
        // Each reply is flushed at once, because the client waits for it before sending its next
        // command.
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes a blocked accept() throw, which ends the server thread.
        serverSocket.close();
    }
}
