package com.telteno.common.util;

/**
 * Receives the lines of an INI file from IniFileParser. Names and values are given as ranges of
 * the file bytes, trimmed of surrounding spaces and tabs.
 */
public interface IniFileBuilder {

    /**
     * A "[name]" line.
     */
    void section(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException;

    /**
     * A "key=value" line.
     */
    void entry(byte[] buffer, int keyOffset, int keyLength, int valueOffset, int valueLength)
            throws IniFileParsingCanceledException;

    /**
     * Any other line (comment, blank or malformed line), untrimmed and without the line end.
     */
    default void comment(byte[] buffer, int offset, int length) throws IniFileParsingCanceledException {
    }
}
