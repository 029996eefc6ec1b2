/*
 * Turns a NotFoundException raised in the welcome controller package into an HTTP 404 response
 * whose body is the exception message.
 */
package com.telteno.fspms.proxy.controllers.welcome

import com.telteno.common.util.NotFoundException
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestControllerAdvice

@RestControllerAdvice(basePackageClasses = [WelcomeProxyController::class])
class WelcomeProxyControllerExceptionHandler {

    @ExceptionHandler(NotFoundException::class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    fun notFound(e: NotFoundException): String {
        // A null message becomes an empty body instead of null.
        return e.message ?: ""
    }

}
