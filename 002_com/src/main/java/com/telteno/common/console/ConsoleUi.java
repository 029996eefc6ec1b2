package com.telteno.common.console;

import java.io.Reader;

/**
 * Text input and output of a command line tool. Reading past the end of the input throws
 * UncheckedIOException caused by an EOFException.
 */
public interface ConsoleUi {

    /**
     * Reads one line, without its line terminator.
     */
    String readLine();

    /**
     * Shows the prompt, formatted with {@link String#format}, and reads a line without echoing
     * it when the terminal allows that.
     */
    char[] readPassword(String format, Object... args);

    /**
     * The reader the lines come from, e.g. to skip input typed ahead of a prompt.
     */
    Reader getReader();

    /**
     * Writes the line and then a line terminator. On a terminal the output is flushed at once.
     */
    void println(String line);

    /**
     * Writes only a line terminator.
     */
    void println();
}
