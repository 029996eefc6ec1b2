package com.telteno.common.db.splitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Runs a query whose IN list parameter may hold many values as several queries, each binding at
 * most {@code maxValuesPerQuery} of them. All rows go to the same handler, so a row can be reported
 * once per chunk it matches (for example grouped counts come once per chunk).
 */
public class NamedParameterQuerySplitter {

    public static final int DEFAULT_MAX_VALUES_PER_QUERY = 1000;

    /**
     * The supplier is called once per query call, so all chunks of one call use the same
     * operations object.
     */
    private final Supplier<? extends NamedParameterJdbcOperations> jdbcOperationsSupplier;
    private final int maxValuesPerQuery;

    public NamedParameterQuerySplitter(final Supplier<? extends NamedParameterJdbcOperations> jdbcOperationsSupplier) {
        this(jdbcOperationsSupplier, DEFAULT_MAX_VALUES_PER_QUERY);
    }

    public NamedParameterQuerySplitter(final Supplier<? extends NamedParameterJdbcOperations> jdbcOperationsSupplier, final int maxValuesPerQuery) {
        if (maxValuesPerQuery < 1) {
            throw new IllegalArgumentException("Maximum number of values must be positive: " + maxValuesPerQuery);
        }
        this.jdbcOperationsSupplier = Objects.requireNonNull(jdbcOperationsSupplier);
        this.maxValuesPerQuery = maxValuesPerQuery;
    }

    /**
     * @param splitParamName name of the IN list parameter
     * @param values         its values; null or empty runs no query at all
     */
    public void query(final String sql, final String splitParamName, final Collection<?> values, final RowCallbackHandler rch) {
        query(sql, splitParamName, values, Collections.emptyMap(), rch);
    }

    /**
     * @param otherParams the remaining parameters, bound unchanged to every query
     */
    public void query(final String sql, final String splitParamName, final Collection<?> values,
                      final Map<String, ?> otherParams, final RowCallbackHandler rch) {
        // A null or empty collection runs no query and the handler sees no rows. An empty IN list
        // would not expand into a usable query.
        if (values == null || values.isEmpty()) {
            return;
        }
        final NamedParameterJdbcOperations jdbcOperations = jdbcOperationsSupplier.get();
        // The map is copied so the caller's map is never modified. A split parameter name already
        // present among the other parameters is overwritten for each chunk.
        final Map<String, Object> params = new HashMap<>(otherParams);
        final List<Object> chunk = new ArrayList<>(Math.min(values.size(), maxValuesPerQuery));
        // Values are chunked in the collection's iteration order without removing duplicates. A
        // value given twice in different chunks reports its rows twice.
        for (final Object value : values) {
            chunk.add(value);
            // For example, 2500 values with a maximum of 1000 run three queries of 1000, 1000 and
            // 500 values.
            if (chunk.size() == maxValuesPerQuery) {
                queryChunk(jdbcOperations, sql, params, splitParamName, chunk, rch);
                chunk.clear();
            }
        }
        if (!chunk.isEmpty()) {
            queryChunk(jdbcOperations, sql, params, splitParamName, chunk, rch);
        }
    }

    private static void queryChunk(final NamedParameterJdbcOperations jdbcOperations, final String sql, final Map<String, Object> params,
                                   final String splitParamName, final List<Object> chunk, final RowCallbackHandler rch) {
        // A copy is bound because the chunk list is cleared and reused after the query.
        // NamedParameterJdbcTemplate expands a list into one placeholder per element.
        params.put(splitParamName, new ArrayList<>(chunk));
        jdbcOperations.query(sql, params, rch);
    }
}
