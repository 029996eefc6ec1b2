package NortaZo.TelteNo.Administrator;

/**
 * Thrown when an encrypted private key cannot be decrypted with the given passphrase.
 */
public class InvalidPassphraseException extends Exception {
    private static final long serialVersionUID = -6419207245338913720L;

    public InvalidPassphraseException(String message, Throwable cause) {
        super(message, cause);
    }
}
