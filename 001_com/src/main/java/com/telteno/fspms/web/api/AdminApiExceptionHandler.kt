/*
 * Turns exceptions thrown by controllers in this package into 404 or 400 responses. The body is
 * the exception message, or an empty string when the exception has none.
 */
package com.telteno.fspms.web.api

import com.telteno.common.util.NotFoundException
import org.springframework.http.HttpStatus
import org.springframework.web.bind.ServletRequestBindingException
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestControllerAdvice

/**
 * basePackageClasses takes AdminApi's package, so this advice covers only controllers in
 * com.telteno.fspms.web.api.
 */
@RestControllerAdvice(basePackageClasses = [AdminApi::class])
class AdminApiExceptionHandler {

    @ExceptionHandler(value = [NotFoundException::class])
    @ResponseStatus(value = HttpStatus.NOT_FOUND)
    fun notFound(e: NotFoundException): String = e.message ?: ""

    /**
     * Binding failures, such as a missing required request parameter, become 400 instead of the
     * default error handling.
     */
    @ExceptionHandler(value = [ServletRequestBindingException::class])
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    fun badRequest(e: Throwable) = e.message ?: ""

    /**
     * An IllegalArgumentException thrown by a controller is also reported as 400 with its message.
     */
    @ExceptionHandler(value = [IllegalArgumentException::class])
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    fun illegalArgumentException(e: Throwable) = e.message ?: ""

}
