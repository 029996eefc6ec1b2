/*
 * Launches a headless Chromium process with remote debugging on a port the browser picks itself.
 * It captures the process output into a buffer and reads the DevTools websocket URL from it. The
 * constructor blocks until that URL line appears, waiting up to about 60 seconds. A watchdog kills
 * the process after PDF_REPORT_TIMEOUT, and handleCompletion logs when that has happened.
 */
package com.telteno.fspms.reporting.service.schedule

import com.telteno.common.io.ByteArray
import com.telteno.common.lang.StringUtils
import com.telteno.common.lang.ThreadUtils
import com.telteno.commons.java.exec.ExecutionUtils
import org.apache.commons.exec.CommandLine
import org.apache.commons.exec.ExecuteException
import org.apache.commons.exec.ExecuteResultHandler
import org.apache.commons.exec.ExecuteWatchdog
import org.slf4j.LoggerFactory
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.URI
import java.nio.charset.StandardCharsets

class ChromeDevToolsRunner(
    chromiumPath: String = System.getProperty("chromiumBinaryPath"),
    parameters: Array<String> =
        arrayOf("--headless", "--disable-gpu", "--no-sandbox", "--remote-debugging-port=0", "--ignore-certificate-errors",
            "--remote-allow-origins=*", "about:blank"),
) {
    private val streamBuffer: ByteArray = ByteArray(4096)
    private val commandLine: CommandLine
    private val watchdog: ExecuteWatchdog
    val webSocketUrl: URI

    init {
        commandLine = CommandLine(chromiumPath).apply { parameters.forEach(::addArgument) }
        watchdog = ExecuteWatchdog(PDF_REPORT_TIMEOUT)
        streamBuffer.clear()
        ExecutionUtils.executeAsync(
            commandLine,
            File(chromiumPath).parentFile,
            watchdog,
            streamBuffer.getOutputStream(),
            ChromeCompletionHandler(),
            true
        )
        // The URL is read during construction, so a runner that exists already has a websocket
        // endpoint.
        webSocketUrl = readWebSocketUrl().let(URI::create)
    }

    fun handleCompletion() {
        if (watchdog.killedProcess()) logger.error("Chromium process was destroyed on timeout")
    }

    private fun readWebSocketUrl(): String {
        val webSocketUrlStart = "DevTools listening on "
        // Polls 600 times at 100 ms, which is about 60 seconds, and then goes on even if the line
        // never appeared.
        for (i in 0 until 600) {
            if (streamBuffer.indexOf(StringUtils.getUtf8Bytes(webSocketUrlStart)) < 0) {
                ThreadUtils.sleepWithoutInterruption(100)
                streamBuffer.flush()
            } else break
        }

        try {
            val reader = BufferedReader(InputStreamReader(streamBuffer.getInputStream(), StandardCharsets.UTF_8))
            var logLine = ""
            // Skips earlier log lines. If the output ends first, the read fails and the error is
            // logged and rethrown below.
            while (!logLine.startsWith(webSocketUrlStart)) {
                logLine = reader.readLine()
            }

            return logLine.substringAfter(webSocketUrlStart).substringBefore("\n")
        } catch (error: Throwable) {
            logger.error("Failed to start chromium", error)
            throw error
        }
    }

    class ChromeCompletionHandler() : ExecuteResultHandler {
        override fun onProcessComplete(exitValue: Int) {
            logger.info("Chromium process completed with {}", exitValue)
        }
        override fun onProcessFailed(e: ExecuteException?) {
            logger.error("Chromium process failed", e)
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ChromeDevToolsRunner::class.java)
        /**
         * The property is in seconds and converted to milliseconds, so the default 900 gives
         * 900000 ms, which is 15 minutes.
         */
        private val PDF_REPORT_TIMEOUT: Long = System.getProperty("maxPdfReportTimeInSec", "900").toLong() * 1000
    }
}
