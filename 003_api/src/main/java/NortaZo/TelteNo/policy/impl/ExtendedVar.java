package NortaZo.TelteNo.policy.impl;

import java.io.Serializable;

/**
 * A value stored in a policy: a single SNMP value or a table of them.
 */
public interface ExtendedVar extends Serializable {
}
