package com.telteno.common.registration.upgrades;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the request for the latest product releases available to a customer.
 */
public final class LatestProductsRequestBody {

    private final String customerNumber;

    public LatestProductsRequestBody(final String customerNumber) {
        this.customerNumber = customerNumber;
    }

    /**
     * Serialized under the JSON name customer_number rather than the Java property name.
     */
    @JsonProperty("customer_number")
    public String getCustomerNumber() {
        return customerNumber;
    }
}
