package com.telteno.commons.java.spring.remoting.streaming;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Writes one serialized element per query row to the stream as the rows arrive; finish() ends the
 * list with a null element. The stream is flushed but never closed.
 */
public abstract class ListSerializer implements RowCallbackHandler {

    /**
     * The stream's back-reference table is reset after this many elements, so long lists do not
     * keep every written object in memory.
     */
    static final int RESET_INTERVAL = 1000;

    private final ObjectOutputStream out;
    private int count;

    protected ListSerializer(OutputStream output) {
        try {
            this.out = new ObjectOutputStream(output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected abstract Serializable mapRow(ResultSet resultSet) throws SQLException;

    @Override
    public void processRow(ResultSet resultSet) throws SQLException {
        write(mapRow(resultSet));
    }

    public void finish() {
        try {
            out.writeUnshared(null);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(Object element) {
        try {
            out.writeUnshared(element);
            if (++count % RESET_INTERVAL == 0) {
                out.reset();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
