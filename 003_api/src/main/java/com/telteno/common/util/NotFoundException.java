/*
 * Unchecked exception for a missing object; the @ResponseStatus makes Spring MVC answer 404 when
 * it leaves a handler.
 */
package com.telteno.common.util;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A requested object does not exist.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Builds the message from the simple class name and the id, e.g. User and 5 give "User with
     * id=5 is not found".
     */
    public NotFoundException(Class<?> type, Object id) {
        super(type.getSimpleName() + " with id=" + id + " is not found");
    }
}
