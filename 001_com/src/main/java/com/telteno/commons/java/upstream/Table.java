/*
 * Host statistics table whose columns describe each position in a Row's values, with columns
 * written before rows. The rows are a Collection, so its iteration order decides the JSON order
 * and therefore the Statistics hash.
 */
package com.telteno.commons.java.upstream;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collection;
import java.util.List;

@JsonPropertyOrder({"columns", "rows"})
public final class Table {

    private final List<Column> columns;
    private final Collection<Row> rows;

    @JsonCreator
    public Table(@JsonProperty("columns") List<Column> columns, @JsonProperty("rows") Collection<Row> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Collection<Row> getRows() {
        return rows;
    }
}
