package com.telteno.common.db;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Shortcuts for single-value queries. A NULL number is read as 0; a query returning no row fails
 * with EmptyResultDataAccessException, except for queryForOptional.
 */
public final class JdbcUtils {

    private JdbcUtils() {
    }

    public static int queryForInt(final JdbcOperations jdbcOperations, final String sql, final Object... args) {
        // queryForObject fails unless exactly one row comes back. A NULL column arrives as null
        // and is read as 0.
        final Number number = jdbcOperations.queryForObject(sql, Integer.class, args);
        return number != null ? number.intValue() : 0;
    }

    public static int queryForInt(final NamedParameterJdbcOperations jdbcOperations, final String sql, final Map<String, ?> params) {
        final Number number = jdbcOperations.queryForObject(sql, params, Integer.class);
        return number != null ? number.intValue() : 0;
    }

    public static long queryForLong(final JdbcOperations jdbcOperations, final String sql, final Object... args) {
        // Use this for counts or ids that can exceed the int range.
        final Number number = jdbcOperations.queryForObject(sql, Long.class, args);
        return number != null ? number.longValue() : 0L;
    }

    /**
     * Empty when the query returns no row or a NULL value; more than one row is an error
     * (IncorrectResultSizeDataAccessException).
     */
    public static <T> Optional<T> queryForOptional(final JdbcOperations jdbcOperations, final String sql, final Class<T> requiredType, final Object... args) {
        return queryForOptional(jdbcOperations, sql, SingleColumnRowMapper.newInstance(requiredType), args);
    }

    public static <T> Optional<T> queryForOptional(final JdbcOperations jdbcOperations, final String sql, final RowMapper<T> rowMapper, final Object... args) {
        // All rows are fetched before the count is checked. singleResult gives null for no row and
        // throws IncorrectResultSizeDataAccessException for more than one.
        final List<T> results = jdbcOperations.query(sql, rowMapper, args);
        // A single row holding NULL also gives an empty Optional.
        return Optional.ofNullable(DataAccessUtils.singleResult(results));
    }
}
