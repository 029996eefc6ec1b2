/*
 * Checked exception a builder callback throws to stop parsing; IniFileParser.load does not catch
 * it, so it reaches load's caller.
 */
package com.telteno.common.util;

/**
 * Thrown by an IniFileBuilder to stop IniFileParser.load.
 */
public class IniFileParsingCanceledException extends Exception {

    private static final long serialVersionUID = 1L;

    public IniFileParsingCanceledException(String message) {
        super(message);
    }

    public IniFileParsingCanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
