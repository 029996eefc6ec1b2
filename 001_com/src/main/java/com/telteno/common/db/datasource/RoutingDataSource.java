package com.telteno.common.db.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * Picks the target data source on every getConnection by the key the supplier returns at that
 * moment. A key with no target is an error; there is no default target.
 */
public class RoutingDataSource extends AbstractRoutingDataSource {
    private final Supplier<?> lookupKeySupplier;

    /**
     * @param targetDataSources lookup key to DataSource (or data source name)
     * @param lookupKeySupplier returns the key for the current call
     */
    public RoutingDataSource(final Map<?, ?> targetDataSources, final Supplier<?> lookupKeySupplier) {
        this.lookupKeySupplier = Objects.requireNonNull(lookupKeySupplier);
        // The caller's map is copied, so later changes to it have no effect.
        setTargetDataSources(new HashMap<Object, Object>(targetDataSources));
        // With lenient fallback off, a key that has no target throws IllegalStateException instead
        // of falling back to a default.
        setLenientFallback(false);
        // Targets are resolved here, so an entry that cannot be resolved fails at construction,
        // and lookups work without any container initialization.
        afterPropertiesSet();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // The supplier is asked on every getConnection, so the target can differ from one call to
        // the next.
        return lookupKeySupplier.get();
    }
}
