package NortaZo.TelteNo.mib;

/**
 * Thrown when a string table file or its name does not have the expected format.
 */
public class StringTableFormatException extends Exception {
    private static final long serialVersionUID = -628717006834541239L;

    /**
     * A checked exception, so callers of the parsers must handle bad input.
     */
    public StringTableFormatException(String message) {
        super(message);
    }
}
