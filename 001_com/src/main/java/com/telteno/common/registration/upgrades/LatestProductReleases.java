/*
 * Holds the release list that Jackson reads from the "latest_products" field, ignoring any other
 * fields.
 */
package com.telteno.common.registration.upgrades;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Response of the registration server listing the latest product releases.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LatestProductReleases {

    private final List<ProductRelease> latestProducts;

    @JsonCreator
    public LatestProductReleases(@JsonProperty("latest_products") final List<ProductRelease> latestProducts) {
        // A missing or null list becomes empty, so callers never get null. List.copyOf makes the
        // list unmodifiable and throws NullPointerException on a null element.
        this.latestProducts = latestProducts != null ? List.copyOf(latestProducts) : Collections.emptyList();
    }

    public List<ProductRelease> getLatestProducts() {
        return latestProducts;
    }
}
