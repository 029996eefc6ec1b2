package com.telteno.common.util;

/**
 * An object to be created already exists.
 */
public class AlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Object ids;

    public AlreadyExistsException(String message) {
        super(message);
        // Without explicit ids, getIds returns null.
        this.ids = null;
    }

    /**
     * @param ids the id or ids of the existing objects
     */
    public AlreadyExistsException(Class<?> type, Object ids) {
        // Example message: "Device already exists: 42", built from the simple class name and the
        // ids' toString.
        super(type.getSimpleName() + " already exists: " + ids);
        this.ids = ids;
    }

    public Object getIds() {
        return ids;
    }
}
