/*
 * Checked exception that carries an AuaErrorCode and passes no message to Exception. The int
 * constructor maps a raw code to its enum constant through getByErrorCode. An unmatched number
 * throws IllegalArgumentException, so no AuaException is created.
 */
package com.telteno.fspms.api.aua;

public final class AuaException extends Exception {


    public static enum AuaErrorCode {
        FSAUA_OK(0),
        FSAUA_ERROR(1),
        FSAUA_NOT_INITIALIZED(2),
        FSAUA_INTERNAL_ERROR(3),
        FSAUA_NOT_AVAILABLE(4),
        FSAUA_LOCK_ERROR(5),
        FSAUA_INVALID_PARAMETER(6),
        FSAUA_BUFFER_TOO_SMALL(7);

        private int errorCode = 0;

        AuaErrorCode(final int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        /**
         * Linear scan over all constants: for example, 5 gives FSAUA_LOCK_ERROR, and any value
         * outside 0 to 7 throws.
         */
        public static AuaErrorCode getByErrorCode(final int errorCode) {
            for (final AuaErrorCode code : values()) {
                if (code.getErrorCode() == errorCode) {
                    return code;
                }
            }
            throw new IllegalArgumentException("Unknown error code: " + errorCode);
        }
    }


    private final AuaErrorCode errorCode;

    public AuaException(final int errorCode) {
        this(AuaErrorCode.getByErrorCode(errorCode));
    }

    public AuaException(final AuaErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public AuaErrorCode getErrorCode() {
        return errorCode;
    }

}
