/*
 * A subclass of SnmpString that adds only its own serial version ID.
 */
package NortaZo.TelteNo.Administrator.product.editors;

import NortaZo.TelteNo.policy.impl.SnmpString;

public class SnmpBigInteger
    extends SnmpString
{
    private static final long serialVersionUID = 8992783943819920856L;
}
