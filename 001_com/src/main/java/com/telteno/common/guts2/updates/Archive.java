package com.telteno.common.guts2.updates;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Download option of an update: the archive name, to be fetched from "f/&lt;name&gt;" of the
 * update server, and its size in bytes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Archive {

    private final String name;
    private final long size;

    private Archive(final String name, final long size) {
        this.name = name;
        this.size = size;
    }

    @JsonCreator
    public static Archive archive(@JsonProperty("name") final String name, @JsonProperty("size") final long size) {
        return new Archive(name, size);
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return name + " (" + size + " bytes)";
    }
}
