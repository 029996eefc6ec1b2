/*
 * Maps exceptions raised by controllers to HTTP statuses, with the exception message as the
 * response body, and logs each one at error level. When several handlers match, Spring picks the
 * most specific exception type, so NotFoundException gives 404. Input and bad-request errors give
 * 400, and RuntimeException covers any other runtime error with 500. The advice has no selectors,
 * so it applies to every controller.
 */
package com.telteno.fspms.reporting.controller

import com.telteno.common.util.NotFoundException
import com.telteno.fspms.hostinterface.exceptions.BadRequestException
import com.telteno.fspms.reporting.service.schedule.ScheduledReportingException
import kotlin.io.AccessDeniedException
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestControllerAdvice
import org.springframework.web.server.ServerWebInputException

@RestControllerAdvice
class WebReportingExceptionsHandler {
    /**
     * The logger is named after WebReportingController, so these entries appear under that
     * controller's category.
     */
    private val logger = LoggerFactory.getLogger(WebReportingController::class.java)

    @ExceptionHandler(NotFoundException::class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    private fun notFound(e: NotFoundException) = logAndGetMessage(e)

    @ExceptionHandler(ServerWebInputException::class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    private fun missingParameter(e: Throwable) = logAndGetMessage(e)

    @ExceptionHandler(BadRequestException::class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    private fun badRequest(e: Throwable) = logAndGetMessage(e)

    /**
     * IllegalArgumentException is already a RuntimeException; its own mapping gives the same 500.
     */
    @ExceptionHandler(IllegalArgumentException::class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    private fun illegalArgument(e: Throwable) = logAndGetMessage(e)

    @ExceptionHandler(RuntimeException::class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    private fun runtimeException(e: Throwable) = logAndGetMessage(e)

    @ExceptionHandler(ScheduledReportingException::class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    private fun scheduledReportingException(e: Throwable) = logAndGetMessage(e)

    /**
     * The type is kotlin.io.AccessDeniedException, a file-system exception, so only that type gets
     * 401.
     */
    @ExceptionHandler(AccessDeniedException::class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    private fun accessDeniedException(e: Throwable) = logAndGetMessage(e, "Access denied")

    private fun logAndGetMessage(e: Throwable, defaultMessage: String = ""): String {
        // When the exception has no message, the body is the default, which only the access-denied
        // handler sets.
        val errorMessage = e.message ?: defaultMessage
        logger.error("Web reporting error", e)
        return errorMessage
    }
}
