package com.telteno.common.db.handler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Puts column 1 as the key and column 2 as the value of every row into the given map; a later row
 * with the same key replaces the earlier value.
 */
public class KeyValueRowCallbackHandler<K, V> implements RowCallbackHandler {
    private final Class<K> keyClass;
    private final Class<V> valueClass;
    private final Map<K, V> map;

    public KeyValueRowCallbackHandler(final Class<K> keyClass, final Class<V> valueClass, final Map<K, V> map) {
        this.keyClass = Objects.requireNonNull(keyClass);
        this.valueClass = Objects.requireNonNull(valueClass);
        this.map = Objects.requireNonNull(map);
    }

    @Override
    public void processRow(final ResultSet rs) throws SQLException {
        // getResultSetValue converts the column to the requested type where it can, and the cast
        // throws ClassCastException otherwise. A NULL column puts a null key or value, which the
        // map must accept.
        map.put(keyClass.cast(JdbcUtils.getResultSetValue(rs, 1, keyClass)),
                valueClass.cast(JdbcUtils.getResultSetValue(rs, 2, valueClass)));
    }
}
