/*
 * Immutable JSON-mapped pair of a host count and its column values, with count written before
 * values. The values list is stored as given, and its element order must follow the owning Table's
 * columns for each value to line up with its column.
 */
package com.telteno.commons.java.upstream;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * The number of hosts sharing one combination of column values (in column order).
 */
@JsonPropertyOrder({"count", "values"})
public final class Row {

    private final int count;
    private final List<String> values;

    @JsonCreator
    public Row(@JsonProperty("count") int count, @JsonProperty("values") List<String> values) {
        this.count = count;
        this.values = values;
    }

    public int getCount() {
        return count;
    }

    public List<String> getValues() {
        return values;
    }
}
