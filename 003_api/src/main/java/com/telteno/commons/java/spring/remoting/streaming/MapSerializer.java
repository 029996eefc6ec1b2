package com.telteno.commons.java.spring.remoting.streaming;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Writes the key and then the value of one entry per query row to the stream; finish() ends the
 * map with a null key. Keys and values must be Serializable. The stream is flushed but never
 * closed.
 */
public abstract class MapSerializer<K, V> implements RowCallbackHandler {

    private final ObjectOutputStream out;
    private int count;

    protected MapSerializer(OutputStream output) {
        try {
            this.out = new ObjectOutputStream(output);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected abstract Map.Entry<K, V> mapRow(ResultSet resultSet) throws SQLException;

    @Override
    public void processRow(ResultSet resultSet) throws SQLException {
        Map.Entry<K, V> entry = mapRow(resultSet);
        try {
            out.writeUnshared(entry.getKey());
            out.writeUnshared(entry.getValue());
            if (++count % ListSerializer.RESET_INTERVAL == 0) {
                out.reset();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void finish() {
        try {
            out.writeUnshared(null);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
