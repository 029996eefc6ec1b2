package com.telteno.commons.java.upstream;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A statistics table column: a status OID, or another known id when oid is false.
 */
@JsonPropertyOrder({"id", "oid"})
public final class Column {

    private final String id;
    private final boolean oid;

    // Jackson builds instances through this constructor; the property order above keeps the
    // serialized form, and so Statistics.calcHash, stable.
    @JsonCreator
    public Column(@JsonProperty("id") String id, @JsonProperty("oid") boolean oid) {
        this.id = id;
        this.oid = oid;
    }

    public String getId() {
        return id;
    }

    public boolean isOid() {
        return oid;
    }
}
