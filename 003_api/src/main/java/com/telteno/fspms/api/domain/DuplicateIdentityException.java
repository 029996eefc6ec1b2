package com.telteno.fspms.api.domain;

/**
 * Unchecked, so callers may leave it undeclared.
 */
public class DuplicateIdentityException extends RuntimeException
{
    /** Standard Java serialization UID for version compatibility. */
    private static final long serialVersionUID = 3133196541144601449L;
}
