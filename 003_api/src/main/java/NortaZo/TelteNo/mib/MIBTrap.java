package NortaZo.TelteNo.mib;

import com.telteno.fspms.api.mib.AlertMibNode;

/**
 * A trap (alert) definition: its name is the alert description, its message the alert text with
 * %N parameter placeholders.
 */
public class MIBTrap extends MIBNode {
    private static final long serialVersionUID = -1525263066213935347L;

    /**
     * Alert text that may hold %N placeholders.
     */
    private final String message;

    public MIBTrap(long id, String name, String message, int firstVersion, int lastVersion) {
        super(id, name, firstVersion, lastVersion);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Fills the %N placeholders of an alert message, see AlertMibNode.parametrizeMessage.
     */
    public static String parametrizeMessage(String message, String[] params, String defaultParamValue)
            throws IllegalArgumentException {
        // Static, so a message can be filled without a trap node. It shares its placeholder
        // handling with AlertMibNode.
        return AlertMibNode.parametrizeMessage(message, params, defaultParamValue);
    }
}
