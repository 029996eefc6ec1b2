package NortaZo.TelteNo.Administrator.domain;

import NortaZo.TelteNo.policy.impl.ExtendedVar;
import NortaZo.util.SimpleHashtable;

import java.io.Serializable;

/**
 * Stores a reference to a table containing a possibly empty set of
 * properties. Immutable.
 */
public final class ProductProperties
    implements Serializable
{
    /**
     * The table from (String keyID) -> (ExtendedVar value), can be
     * empty = {}.
     */
    public final SimpleHashtable<String, ExtendedVar> table;


    /**
     * Changing this value breaks deserialization of stored property tables.
     */
    private static final long serialVersionUID = 3573549449697928351L;

    public ProductProperties
        (SimpleHashtable<String, ExtendedVar> table)
    {
        // The table is stored by reference, not copied. Changes made through the caller's
        // reference show through, so "immutable" covers only the field.
        this.table = table;
    }
}
