/*
 * A Log4j filter plugin that drops log events whose exception is a Netty DecoderException caused
 * directly by an SSLHandshakeException, and leaves every other event NEUTRAL for the rest of the
 * filter chain.
 */
package com.telteno.fspms.config

import io.netty.handler.codec.DecoderException
import javax.net.ssl.SSLHandshakeException
import org.apache.logging.log4j.core.Filter.Result
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginAttribute
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.core.filter.AbstractFilter

@Plugin(name = "WebappLoggerFilter", category = "Core", elementType = "filter", printObject = true)
class WebappLoggerFilter(
    onMatch: Result,
    onMismatch: Result
) : AbstractFilter(onMatch, onMismatch) {

    override fun filter(event: LogEvent): Result {
        // Events without an exception have a null thrown and come out NEUTRAL.
        return ignoreTlsHandshakeExceptionsOnSelfSignedCertificate(event.thrown)
    }

    @Suppress("ReturnCount")
    private fun ignoreTlsHandshakeExceptionsOnSelfSignedCertificate(throwable: Throwable?): Result {
        if (throwable is DecoderException) {
            // Only the direct cause is checked, so a handshake exception nested one level deeper
            // is not dropped.
            if (throwable.cause is SSLHandshakeException) {
                return Result.DENY
            }
        }

        return Result.NEUTRAL
    }

    companion object {
        @PluginFactory
        @JvmStatic
        fun createFilter(
            @PluginAttribute("onMatch")
            match: Result?,
            @PluginAttribute("onMismatch")
            mismatch: Result?
        ): WebappLoggerFilter {
            // Missing attributes default to NEUTRAL on match and DENY on mismatch; filter(event)
            // returns its own results and never consults these values.
            return WebappLoggerFilter(
                match ?: Result.NEUTRAL,
                mismatch ?: Result.DENY
            )
        }
    }
}
