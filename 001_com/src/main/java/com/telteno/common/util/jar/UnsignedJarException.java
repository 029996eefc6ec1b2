package com.telteno.common.util.jar;

/**
 * A jar that must be signed has no signature of the expected signer.
 */
public class UnsignedJarException extends JarVerificationException {

    private static final long serialVersionUID = 1L;

    /**
     * Being a subclass, it is caught by handlers of JarVerificationException; catch it first to
     * tell unsigned jars from invalid ones.
     */
    public UnsignedJarException(String message) {
        super(message);
    }
}
