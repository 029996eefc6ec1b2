package com.telteno.common.lang;

/**
 * An entity with a string id that can be shown to the user.
 */
public interface DisplayableEntity extends Entity<String> {

    /**
     * The text shown to the user; the id unless overridden.
     */
    default String getDisplayName() {
        // A null id gives a null display name.
        return getId();
    }
}
