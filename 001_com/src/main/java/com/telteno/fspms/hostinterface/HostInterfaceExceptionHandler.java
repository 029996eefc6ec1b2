/*
 * Maps exceptions thrown by controllers in the packages of HostInterface and ProxyControllers to
 * HTTP responses. Spring picks the most specific matching handler, so the Throwable handler gets
 * only exceptions that none of the other three handlers covers.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.hostinterface.exceptions.HostInterfaceException;
import com.telteno.fspms.proxy.controllers.base.ProxyControllers;
import com.telteno.fspms.service.domain.HostIdentityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(basePackageClasses = {HostInterface.class, ProxyControllers.class})
public class HostInterfaceExceptionHandler {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    @ExceptionHandler(HostInterfaceException.class)
    public ResponseEntity<String> hostInterfaceException(HostInterfaceException e) {
        // The exception chooses its own status, and its message becomes the response body.
        return ResponseEntity.status(e.getHttpStatus()).body(e.getMessage());
    }

    @ExceptionHandler(NotFoundException.class)
    @ResponseStatus(value = HttpStatus.NOT_FOUND)
    public String notFound(NotFoundException e) {
        // Responds with 404 Not Found and the exception message as the body.
        return e.getMessage();
    }

    @ExceptionHandler(HostIdentityException.class)
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    public String badIdentities(HostIdentityException e) {
        // Identity lookup failures become 400 Bad Request with the exception message.
        return e.getMessage();
    }

    // Any other failure is logged with its stack trace and answered with an empty 409 body.
    @ExceptionHandler(Throwable.class)
    @ResponseStatus(value = HttpStatus.CONFLICT) // 409 Conflict
    public void internalError(Throwable e) {
        logger.error("Error while handling host request", e);
    }
}
