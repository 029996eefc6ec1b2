/*
 * Turns a NotFoundException thrown by controllers in the welcome package into a 404 response whose
 * body is the exception message.
 */
package com.telteno.fspms.web.welcome

import com.telteno.common.util.NotFoundException
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestControllerAdvice

@RestControllerAdvice(basePackageClasses = [WelcomeController::class])
class WelcomeControllerExceptionHandler {
    @ExceptionHandler(NotFoundException::class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    fun notFound(e: NotFoundException) = e.message ?: ""
}
