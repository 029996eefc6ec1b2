/*
 * Builds a local print-page URL from the report parameters, then drives a Chrome instance over its
 * DevTools WebSocket to render that page to PDF bytes. exportReport assembles the query string and
 * defers the work, subscribing on one shared single-thread scheduler and emitting on the elastic
 * one. doRequestWithCookies starts a ChromeDevToolsRunner, opens a WebSocket to it, and passes
 * each matching reply to a ChromeDevToolsProcessor, which sends the next command. The collected
 * PDF data is read when the session completes, and the runner's completion handler runs however
 * the session ends.
 */
package com.telteno.fspms.reporting.service.schedule

import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.reporting.ReportPeriod
import com.telteno.fspms.api.reporting.ScheduleType
import org.apache.http.client.utils.URIBuilder
import org.slf4j.LoggerFactory
import org.springframework.web.reactive.socket.client.ReactorNettyWebSocketClient
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers
import java.util.Locale

/**
 * ChromePdfReportExporter exports reports into PDF documents using Chrome.
 * It operates with [ChromeDevToolsRunner] and [ChromeDevToolsProcessor].
 */
class ChromePdfReportExporter(
    private val webReportingPort: Int
) {
    companion object {
        private val logger = LoggerFactory.getLogger(ChromePdfReportExporter::class.java)
        /**
         * Single-thread scheduler shared by every instance, so each export is subscribed on this
         * one thread.
         */
        private val pdfExportScheduler = Schedulers.newSingle("pdf-export")
        /**
         * Payloads at or above this length are cut short before they are logged.
         */
        private const val maxLogMessageLength = 4000
    }

    /**
     *  Export PDF report, authenticating with [cookie].
     */
    fun exportReport(
        domainId: Long,
        reportIds: List<String>,
        scheduleType: ScheduleType,
        locale: Locale,
        period: ReportPeriod,
        cookie: AuthCookieValues
    ): Mono<ByteArray> {
        // Example: with port 8443, locale en_US and reportIds [a, b], the URL carries locale=en-US
        // and rowsLimit=500, and each id becomes its own parameter: reportIds=a&reportIds=b.
        val url = URIBuilder("https://localhost/print")
            .setPort(webReportingPort)
            .addParameter("domainId", domainId.toString())
            .addParameter("scheduleType", scheduleType.id)
            .addParameter("locale", locale.toString().replace("_", "-"))
            .addParameter("period", period.id)
            .addParameter("rowsLimit", "500").run {
                reportIds.forEach { addParameter("reportIds", it) }
                build().toString()
            }

        // Because of defer, a new Chrome runner and WebSocket are created on each subscription,
        // not when exportReport is called.
        return Mono.defer { doRequestWithCookies(url, cookie) }.subscribeOn(pdfExportScheduler).publishOn(Schedulers.elastic())
    }

    private fun doRequestWithCookies(url: String, cookie: AuthCookieValues): Mono<ByteArray> {
        // Holds the id of the latest reply that has a numeric "id" field; replies without one
        // reuse the previous value.
        var savedReplyId = 0
        var pdfData: ByteArray = ByteArray(0)

        val chromeRunner = ChromeDevToolsRunner()
        val webSocketClient = ReactorNettyWebSocketClient()

        return webSocketClient
            .execute(chromeRunner.webSocketUrl) { session ->
                val devToolsProcessor = ChromeDevToolsProcessor(url, cookie, session, webSocketClient.maxFramePayloadLength)

                // The empty payload and id 0 send the first DevTools command before any reply has
                // arrived.
                devToolsProcessor.executeNextOnComplete("", 0).thenMany(
                    session.receive()
                        .map { it.payloadAsText }
                        .doOnNext { logMessagePayload(it) }
                        .filter { devToolsProcessor.matched(it) }
                        .flatMap { payload ->
                            JsonUtils.getJsonFieldValueSafely(payload, "id")
                                ?.toIntOrNull()?.let { savedReplyId = it }
                            devToolsProcessor.executeNextOnComplete(payload, savedReplyId)
                        }
                        .onErrorContinue(
                            { _: Throwable -> devToolsProcessor.noErrors() },
                            { throwable, _ ->
                                logger.error("Failed to print with Chromium", throwable)
                                // This runs only for errors where noErrors() returned true; the
                                // stream keeps receiving and the processor records the throwable.
                                devToolsProcessor.setCloseOnError(throwable)
                            }
                        )
                ).then().doOnSuccess { pdfData = devToolsProcessor.pdfData.toByteArray() }
            }
            .doFinally { chromeRunner.handleCompletion() }
            .then(Mono.fromCallable { pdfData })
    }

    private fun logMessagePayload(raw: String) {
        // Example: a 5000-character payload is logged as its first 4000 characters followed by
        // "... (total string length 5000)".
        val payload = if (raw.length >= maxLogMessageLength)
            raw.substring(0, maxLogMessageLength) + "... (total string length ${raw.length})"
        else
            raw
        when {
            // Chrome console events are logged under their own message so they stand apart from
            // protocol replies.
            payload.contains("Runtime.consoleAPICalled") -> logger.debug("Received chrome console message\n{}", payload)
            else -> logger.debug("Received payload: {}", payload)
        }
    }
}
