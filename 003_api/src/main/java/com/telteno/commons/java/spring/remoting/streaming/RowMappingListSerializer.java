/*
 * Adapts a Spring RowMapper to ListSerializer, so each JDBC row given to processRow is mapped and
 * written as one list element.
 */
package com.telteno.commons.java.spring.remoting.streaming;

import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * ListSerializer whose elements come from a RowMapper; the mapped objects must be Serializable.
 */
public class RowMappingListSerializer<T> extends ListSerializer {

    private final RowMapper<T> rowMapper;
    /**
     * Zero-based row index for the RowMapper; it is never reset, so reusing this instance
     * continues the count.
     */
    private int rowNum;

    public RowMappingListSerializer(OutputStream output, RowMapper<T> rowMapper) {
        super(output);
        this.rowMapper = rowMapper;
    }

    @Override
    protected Serializable mapRow(ResultSet resultSet) throws SQLException {
        // A mapped object that is not Serializable fails here with ClassCastException.
        return (Serializable) rowMapper.mapRow(resultSet, rowNum++);
    }
}
