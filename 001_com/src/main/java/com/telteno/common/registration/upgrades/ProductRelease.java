/*
 * Jackson builds each release through the annotated constructor, which converts the strings to
 * typed values right away, so one bad version or date fails the whole parse. Unknown JSON fields
 * are ignored.
 */
package com.telteno.common.registration.upgrades;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.commons.java.util.version.FscVersion;

import java.net.URI;
import java.time.LocalDate;

/**
 * A released product version as announced by the registration server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ProductRelease {

    private final String productOid;
    private final String os;
    private final FscVersion version;
    private final LocalDate releaseDate;
    private final URI productPage;

    @JsonCreator
    public ProductRelease(@JsonProperty("product_oid") final String productOid,
                          @JsonProperty("os") final String os,
                          @JsonProperty("version") final String version,
                          @JsonProperty("release_date") final String releaseDate,
                          @JsonProperty("product_page") final String productPage) {
        this.productOid = productOid;
        this.os = os;
        this.version = FscVersion.parseFscVersion(version);
        // Expects ISO-8601 year-month-day text. Other text throws DateTimeParseException and null
        // throws NullPointerException, so a release date is required.
        this.releaseDate = LocalDate.parse(releaseDate);
        // The product page is optional and null stays null. URI.create throws
        // IllegalArgumentException for text that is not a valid URI.
        this.productPage = productPage != null ? URI.create(productPage) : null;
    }

    public String getProductOid() {
        return productOid;
    }

    public String getOs() {
        return os;
    }

    public FscVersion getVersion() {
        return version;
    }

    public LocalDate getReleaseDate() {
        return releaseDate;
    }

    public URI getProductPage() {
        return productPage;
    }
}
