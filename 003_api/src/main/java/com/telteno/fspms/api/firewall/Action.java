/*
 * Each firewall action carries a lowercase id, and getId exposes it for the DisplayableEntity
 * contract.
 */
package com.telteno.fspms.api.firewall;

import com.telteno.common.lang.DisplayableEntity;

/**
 * Firewall rule action.
 */
public enum Action implements DisplayableEntity {
    ALLOW("allow"),
    BLOCK("block");

    private String id;

    Action(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }
}
