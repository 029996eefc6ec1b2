/*
 * H2 disk file path under the "invalidatable" scheme whose output streams are wrapped by a shared
 * InvalidatableOutputStreamFactory, so invalidating the factory makes further writes through them
 * fail with InvalidatedException.
 */
package com.telteno.fspms.service.dbbackup;

import java.io.IOException;
import java.io.OutputStream;

import org.h2.store.fs.FilePathDisk;

/***
 * Remote controllable {@link FilePathDisk} for use with {@link InvalidatableOutputStreamFactory}
 *
 */
public final class InvalidatableFsFilePath extends FilePathDisk {
    private static final String INVALIDATABLE = "invalidatable";
    public static final String INVALIDATABLE_SCHEME = INVALIDATABLE + ":";
    private final InvalidatableOutputStreamFactory factory;

    public InvalidatableFsFilePath(InvalidatableOutputStreamFactory factory) {
        this.factory = factory;
    }

    @Override
    public OutputStream newOutputStream(boolean append) throws IOException {
        return factory.create(super.newOutputStream(append));
    }

    @Override
    public String getScheme() {
        return INVALIDATABLE;
    }

    /**
     * Given a path with the scheme prefix, the prefix is cut off, so "invalidatable:/b/x.tmp"
     * becomes "/b/x.tmp", and the new instance keeps the same factory.
     */
    @Override
    public InvalidatableFsFilePath getPath(String path) {
        InvalidatableFsFilePath invalidatableFsFilePath = new InvalidatableFsFilePath(factory);
        invalidatableFsFilePath.name = path.substring(INVALIDATABLE_SCHEME.length());
        return invalidatableFsFilePath;
    }
}
