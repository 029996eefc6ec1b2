package com.telteno.fsa.ad.ldap;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;

import javax.naming.directory.Attributes;

/**
 * Turns the attributes of one found directory entry into an item. Returning null skips the entry.
 * Mappers are serializable because they are sent to the remote directory service.
 */
public interface AttributeMapper<T> extends Function<Attributes, T>, Serializable {

    /**
     * The attributes the search has to return for {@link #apply} to work.
     */
    List<String> getAttributes();
}
