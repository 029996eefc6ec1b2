/*
 * A Table subclass with two flags, both true by default, and no behavior of its own.
 */
package NortaZo.TelteNo.Administrator.policy;

import NortaZo.TelteNo.policy.impl.Table;

/**
 * A Resource Indexed Table
 */
public class RITable
    extends Table
{
    public boolean fixedSizeInherited = true;

    private boolean RIenabled = true;


    private static final long serialVersionUID = 6953674333412324491L;
}
