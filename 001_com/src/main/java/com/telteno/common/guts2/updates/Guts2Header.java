/*
 * Immutable view of an update's header.json, read with Jackson while ignoring unknown fields. The
 * name is required, and a missing type falls back to the name. toUpdateVersion turns the header
 * into the UpdateVersion that the storage and diffs compare against.
 */
package com.telteno.common.guts2.updates;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * The header ("header.json") of an update version: channel name, version number, cookie, title
 * and type (the series name, the channel name unless given).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Guts2Header {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String name;
    private final long version;
    private final String cookie;
    private final String title;
    private final String type;

    @JsonCreator
    Guts2Header(@JsonProperty("name") final String name, @JsonProperty("version") final long version,
                @JsonProperty("cookie") final String cookie, @JsonProperty("title") final String title,
                @JsonProperty("type") final String type) {
        // A header without a name fails the read through this requireNonNull.
        this.name = Objects.requireNonNull(name, "Update header has no name");
        // A missing version becomes 0, since the parameter is a primitive long.
        this.version = version;
        this.cookie = cookie;
        this.title = title;
        // {"name":"main"} gives type main; {"name":"main","type":"series"} gives series.
        this.type = type != null ? type : name;
    }

    static Guts2Header read(final Path headerPath) throws IOException {
        // A missing or malformed file gives an IOException, which Guts2Update.getUpdateHeader
        // wraps in an UncheckedIOException.
        return MAPPER.readValue(headerPath.toFile(), Guts2Header.class);
    }

    public String getName() {
        return name;
    }

    public long getVersion() {
        return version;
    }

    public String getCookie() {
        return cookie;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public UpdateVersion toUpdateVersion() {
        return UpdateVersion.version(name, version, cookie, title);
    }
}
