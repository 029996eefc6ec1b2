/*
 * Singleton bad-request exception with a fixed upload-size message; the supplier accessor returns
 * a cached lambda that yields that same instance, suited to calls such as Optional.orElseThrow.
 */
package com.telteno.fspms.hostinterface.exceptions;

import java.util.function.Supplier;

public final class TooBigUploadException extends BadRequestException {
    private static final long serialVersionUID = 8599989495392086522L;
    private static final TooBigUploadException INSTANCE = new TooBigUploadException();
    private static final Supplier<TooBigUploadException> SUPPLIER = () -> INSTANCE;

    public static TooBigUploadException tooBigUploadException() {
        return INSTANCE;
    }

    public static Supplier<TooBigUploadException> tooBigUploadExceptionSupplier() {
        return SUPPLIER;
    }

    private TooBigUploadException() {
        super("Maximum upload size is exceeded");
    }
}
