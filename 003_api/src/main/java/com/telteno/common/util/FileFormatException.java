package com.telteno.common.util;

/**
 * The content of a file or upload does not follow its format.
 */
public class FileFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of a method throwing it has to handle a malformed file.
     */
    public FileFormatException(String message) {
        super(message);
    }

    public FileFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
