/*
 * Two kinds of domain tree node, each carrying a short string ID.
 */
package com.telteno.fspms.api.domain;

public enum DomainNodeType {

    DOMAIN("DOM"),
    HOST("HOST");

    private final String id;

    private DomainNodeType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
