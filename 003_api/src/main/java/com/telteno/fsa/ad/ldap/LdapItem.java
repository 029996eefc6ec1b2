package com.telteno.fsa.ad.ldap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One Active Directory entry: a domain, a container or a computer. Items returned by
 * {@link AdTreeSupplier} carry their child items; the other string attributes read by
 * {@link LdapItemMapper} are kept for {@link Computer#newComputer(LdapItem)}.
 */
public class LdapItem implements Serializable {

    private static final long serialVersionUID = 6042514916301473594L;

    public enum ObjectType {
        /** The domain itself (objectClass domainDNS), the root of the directory tree. */
        DOMAIN_CONTROLLER,
        /** An organizational unit or any other entry holding computers. */
        CONTAINER,
        COMPUTER
    }

    private final String dn;
    private final String name;
    private final String objectGuid;
    private final ObjectType objectType;
    private final Map<String, String> attributes;
    /**
     * Stays empty until addChild is called, so items from the query without a mapper have no
     * children.
     */
    private final List<LdapItem> children = new ArrayList<>();

    /**
     * Package-private, so items are created only within this package, as LdapItemMapper does;
     * attributes holds only the kept single-valued strings.
     */
    LdapItem(String dn, String name, String objectGuid, ObjectType objectType, Map<String, String> attributes) {
        this.dn = dn;
        this.name = name;
        this.objectGuid = objectGuid;
        this.objectType = objectType;
        this.attributes = attributes;
    }

    public String getDn() {
        return dn;
    }

    public String getName() {
        return name;
    }

    /**
     * The GUID in string form, see {@link ObjectGuid}.
     */
    public String getObjectGuid() {
        return objectGuid;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * A read-only view: later addChild calls show through it, but callers cannot add children
     * themselves.
     */
    public List<LdapItem> getChildren() {
        return Collections.unmodifiableList(children);
    }

    void addChild(LdapItem child) {
        children.add(child);
    }

    /**
     * Null when the entry lacked the attribute or it is not one of the kept attributes.
     */
    String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    @Override
    public String toString() {
        return objectType + " " + dn;
    }
}
