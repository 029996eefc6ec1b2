/*
 * Immutable snapshot of installation statistics (a timestamp, customer and installation ids,
 * general name/value items and a host table) that Jackson reads and writes through the annotated
 * constructor. calcHash serializes the whole object with a private ObjectMapper and returns the
 * SHA-256 of those bytes as hex, and isHashValid recomputes that hash to compare it with a
 * received one, such as the hash in UpstreamEnvelope. The JsonPropertyOrder on this class and on
 * Item, Row, Column and Table fixes the field order, so the bytes, and thus the hash, depend only
 * on the values and on the order of the lists.
 */
package com.telteno.commons.java.upstream;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.Hashing;

import java.util.List;

/**
 * Installation statistics sent upstream with registration (JSON, see UpstreamEnvelope).
 */
@JsonPropertyOrder({"timestamp", "customerId", "installationId", "generalItems", "hostStatistics"})
public final class Statistics {

    /** Own mapper, so the hash does not depend on how callers configure theirs. */
    private static final ObjectMapper HASH_MAPPER = new ObjectMapper();

    private final long timestamp;
    private final String customerId;
    private final String installationId;
    private final List<Item> generalItems;
    private final Table hostStatistics;

    @JsonCreator
    public Statistics(@JsonProperty("timestamp") long timestamp,
                      @JsonProperty("customerId") String customerId,
                      @JsonProperty("installationId") String installationId,
                      @JsonProperty("generalItems") List<Item> generalItems,
                      @JsonProperty("hostStatistics") Table hostStatistics) {
        this.timestamp = timestamp;
        this.customerId = customerId;
        this.installationId = installationId;
        this.generalItems = generalItems;
        this.hostStatistics = hostStatistics;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getInstallationId() {
        return installationId;
    }

    public List<Item> getGeneralItems() {
        return generalItems;
    }

    public Table getHostStatistics() {
        return hostStatistics;
    }

    /**
     * Hex SHA-256 of the JSON form of all fields; equal content gives an equal hash, also after a
     * JSON round trip.
     */
    public String calcHash() {
        try {
            // Any change in a field, in a list element or in the order of the items or rows
            // changes the serialized bytes and therefore the hash.
            return Hashing.sha256().hashBytes(HASH_MAPPER.writeValueAsBytes(this)).toString();
        } catch (JsonProcessingException e) {
            // Wrapped in an unchecked exception, so calcHash and isHashValid declare no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public boolean isHashValid(String hash) {
        // Returns false for a null argument, and also for the same digest in a different letter
        // case, because String.equals is case-sensitive.
        return calcHash().equals(hash);
    }
}
