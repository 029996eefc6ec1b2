package com.telteno.common.console;

import java.io.BufferedReader;
import java.io.Console;
import java.io.EOFException;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Creates the console of the process. Both implementations turn the end of input into an
 * UncheckedIOException instead of returning null.
 */
public final class ConsoleUiFactory {

    private ConsoleUiFactory() {
    }

    /**
     * Returns the terminal of the process when there is one, so passwords are read without echo;
     * otherwise standard input and output, e.g. when the input is piped.
     */
    public static ConsoleUi getDefaultConsoleUi() {
        // System.console() is null when the process has no interactive terminal, for example with
        // redirected input or output.
        Console console = System.console();
        return console != null ? new TerminalConsoleUi(console) : new StreamConsoleUi(System.in, System.out);
    }

    /**
     * Readers return null at the end of input. This turns it into the EOFException that ConsoleUi
     * promises, so callers never get a null line.
     */
    private static String checkEndOfInput(String line) {
        if (line == null) {
            throw new UncheckedIOException(new EOFException("End of console input"));
        }
        return line;
    }

    private static final class TerminalConsoleUi implements ConsoleUi {
        private final Console console;

        TerminalConsoleUi(Console console) {
            this.console = console;
        }

        @Override
        public String readLine() {
            return checkEndOfInput(console.readLine());
        }

        @Override
        public char[] readPassword(String format, Object... args) {
            char[] password = console.readPassword(format, args);
            // Console.readPassword also returns null at the end of input, so it is handled like
            // readLine.
            if (password == null) {
                throw new UncheckedIOException(new EOFException("End of console input"));
            }
            return password;
        }

        @Override
        public Reader getReader() {
            return console.reader();
        }

        @Override
        public void println(String line) {
            console.writer().println(line);
            // Flushes so the text shows before a following read waits for input.
            console.flush();
        }

        @Override
        public void println() {
            console.writer().println();
            console.flush();
        }
    }

    private static final class StreamConsoleUi implements ConsoleUi {
        private final BufferedReader reader;
        private final PrintStream out;

        StreamConsoleUi(InputStream in, PrintStream out) {
            // With no charset given, the platform default charset decodes the input.
            this.reader = new BufferedReader(new InputStreamReader(in));
            this.out = out;
        }

        @Override
        public String readLine() {
            try {
                return checkEndOfInput(reader.readLine());
            } catch (IOException e) {
                // Wrapped so the I/O error fits the unchecked interface.
                throw new UncheckedIOException(e);
            }
        }

        /**
         * The input cannot be hidden here, so the password is read as a plain line.
         */
        @Override
        public char[] readPassword(String format, Object... args) {
            // The prompt has no line terminator, so it is flushed to appear before the read
            // blocks.
            out.print(String.format(format, args));
            out.flush();
            return readLine().toCharArray();
        }

        /**
         * Piped input holds only answers given in advance, nothing typed ahead by mistake, so the
         * returned reader reports no pending input and callers skipping such input keep the
         * answers.
         */
        @Override
        public Reader getReader() {
            // Reads go through to the same buffered reader. A line read here is therefore gone for
            // readLine, and the other way round. Only ready() is changed.
            return new FilterReader(reader) {
                @Override
                public boolean ready() {
                    return false;
                }
            };
        }

        @Override
        public void println(String line) {
            out.println(line);
        }

        @Override
        public void println() {
            out.println();
        }
    }
}
