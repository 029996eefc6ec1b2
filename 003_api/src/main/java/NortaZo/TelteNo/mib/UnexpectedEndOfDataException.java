package NortaZo.TelteNo.mib;

import java.io.IOException;

/**
 * Thrown when a MIB stream ends before the MIB is complete.
 */
public class UnexpectedEndOfDataException extends IOException {
    private static final long serialVersionUID = 3359405711569224181L;

    public UnexpectedEndOfDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
