/*
 * Immutable name/value pair that Jackson builds through the annotated constructor, with name
 * written before value so that Statistics.calcHash sees the same bytes for the same content.
 */
package com.telteno.commons.java.upstream;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * One named general statistics value.
 */
@JsonPropertyOrder({"name", "value"})
public final class Item {

    private final String name;
    private final String value;

    @JsonCreator
    public Item(@JsonProperty("name") String name, @JsonProperty("value") String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
