package com.telteno.commons.java.upstream;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Statistics together with their hash (Statistics.calcHash), which lets a reader detect changed or
 * damaged content.
 */
@JsonPropertyOrder({"hash", "statistics"})
public final class UpstreamEnvelope {

    private final String hash;
    private final Statistics statistics;

    @JsonCreator
    public UpstreamEnvelope(@JsonProperty("hash") String hash, @JsonProperty("statistics") Statistics statistics) {
        // The hash is stored as given and not checked here; Statistics.isHashValid(hash) tells
        // whether it matches the content.
        this.hash = hash;
        this.statistics = statistics;
    }

    public String getHash() {
        return hash;
    }

    public Statistics getStatistics() {
        return statistics;
    }
}
