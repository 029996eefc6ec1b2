/*
 * Drives one headless browser tab over a DevTools websocket as a chain of steps to print a report
 * page to PDF. Each step sends one command with the next id and stores in nextFunction the step
 * that will handle the reply. The caller passes each incoming message to matched(), which clears
 * the conditions it meets, and then to executeNextOnComplete(), which runs the stored step only
 * once all conditions are cleared. The steps run in this order: target discovery, attach, page and
 * runtime enable, cookies, navigation, render polling, streamed printToPDF, chunk reads into
 * pdfData, stream close and browser close. setCloseOnError diverts the chain to closeBrowser, and
 * the final step then emits the stored error.
 */
package com.telteno.fspms.reporting.service.schedule

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.util.fromBase64
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.springframework.web.reactive.socket.WebSocketSession
import reactor.core.publisher.Mono

/**
 * IO.read asks for this share of the frame limit, so a limit of 65536 gives 45875 bytes, which
 * base64 grows to about 61168 characters, still under the limit.
 */
const val EFFECTIVE_PAYLOAD_MULTIPLIER = 0.7

/**
 * @implNote This class is not thread-safe, every HTML to print must create new instance,
 *  otherwise execution activities of different printing job mixed.
 */
class ChromeDevToolsProcessor(private val url: String,
                              private val authCookieValues: AuthCookieValues,
                              private val webSocketSession: WebSocketSession,
                              private val maxFramePayloadLength: Int) {
  /**
   * Its conditions map field paths to expected values; executeNextOnComplete adds an id condition
   * before every step.
   */
  private val resultFilter = ChromeDevToolsResultFilter(ChromeDevToolsProcessorResultFilterClosure)
  /**
   * Collects the decoded PDF chunks in arrival order; it is complete only after the IO.close step.
   */
  val pdfData = ByteArrayOutputStream()

  /**
   * Set by enablePage from the attach reply; any page-level command sent before that would throw.
   */
  private lateinit var chromeSessionId: String
  private var errorThrown: Throwable? = null
  /**
   * Id for the next command; executeNextOnComplete passes it to the step and then increments it.
   */
  private var nextIndex = 1
  private var nextFunction: (Int, String) -> Mono<Void> = { index, _ -> setDiscoverTargets(index) }

  private fun setDiscoverTargets(index: Int): Mono<Void> {
    // The first reply is not enough to move on; a message reporting a target at about:blank must
    // also arrive.
    resultFilter.conditions[arrayOf("params", "targetInfo", "url")] = "about:blank"
    nextFunction = { nextIndex, _ -> getTargets(nextIndex) }

    return webSocketSession.send(Mono.just(
        webSocketSession.textMessage(
            createPayload(index, "Target.setDiscoverTargets", mapOf("discover" to true))
        )
    ))
  }

  private fun getTargets(index: Int): Mono<Void> {
    nextFunction = ::attachToTarget

    return webSocketSession.send(Mono.fromCallable {
      webSocketSession.textMessage(createPayload(index, "Target.getTargets", emptyMap()))
    })
  }

  private fun attachToTarget(index: Int, message: String): Mono<Void> {
    nextFunction = ::enablePage

    // Uses the first entry of result.targetInfos and stops the chain with an exception if the list
    // is empty.
    val targetId = JsonUtils.getJsonArrayFieldValues(message, "result", "targetInfos")
        .firstOrNull()?.get("targetId")?.asText()
        ?: throw IllegalStateException("Failed to find available Chromium target: $message")

    return webSocketSession.send(Mono.just(
        webSocketSession.textMessage(
            createPayload(index, "Target.attachToTarget", mapOf("targetId" to targetId, "flatten" to true))
        )
    ))
  }

  private fun enablePage(index: Int, message: String): Mono<Void> {
    nextFunction = { nextIndex, _ -> enableRuntime(nextIndex) }
    chromeSessionId = JsonUtils.getJsonFieldValue(message, "result", "sessionId")

    return webSocketSession.send(Mono.just(
        webSocketSession.textMessage(createPayload(index, "Page.enable", emptyMap(), chromeSessionId))
    ))
  }

  private fun enableRuntime(index: Int): Mono<Void> {
    nextFunction = { nextIndex, _ -> setCookies(nextIndex) }

    return webSocketSession.send(Mono.just(
        webSocketSession.textMessage(createPayload(index, "Runtime.enable", emptyMap(), chromeSessionId))
    ))
  }

  private fun setCookies(index: Int): Mono<Void> {
    nextFunction = { nextIndex, _ -> navigateToReportPage(nextIndex) }

    val params = mapOf("cookies" to createCookies(
        url, mapOf(
        "FSESSION" to authCookieValues.base64SessionId,
        "userName" to authCookieValues.username
    )
    ))

    return webSocketSession.send(Mono.just(
        webSocketSession.textMessage(createPayload(index, "Network.setCookies", params, chromeSessionId))
    ))
  }

  /**
   * Builds one cookie object per map entry for localhost; only FSESSION is marked httpOnly.
   */
  private fun createCookies(url: String, nameToValue: Map<String, String>): ArrayNode = JsonUtils.objectMapper()
      .createArrayNode()
      .apply {
        nameToValue.entries.forEach {
          this.add(
              JsonUtils.objectMapper().createObjectNode()
                  .put("name", it.key)
                  .put("value", it.value)
                  .put("url", url)
                  .put("domain", "localhost")
                  .put("sameSite", "Lax")
                  .put("secure", true)
                  .put("httpOnly", it.key == "FSESSION")
          )
        }
      }

  private fun navigateToReportPage(index: Int): Mono<Void> {
    // Together with the id condition, navigation advances only after both the navigate reply and
    // the page load event have arrived.
    resultFilter.conditions[arrayOf("method")] = "Page.loadEventFired"
    nextFunction = ::waitPageForComplete

    return webSocketSession.send(Mono.fromCallable {
      val params = mapOf("url" to url)
      webSocketSession.textMessage(createPayload(index, "Page.navigate", params, chromeSessionId))
    })
  }

  /**
   * The first call gets the load event, and later calls get the reply to the previous evaluate.
   * Once a reply has no objectId (the selector found nothing), printing is scheduled. One more
   * evaluate is still sent, and its reply triggers printToPdf.
   */
  private fun waitPageForComplete(index: Int, message: String): Mono<Void> {
    // Print only once the evaluated '.page-not-rendered' element is no longer found
    if (JsonUtils.getJsonFieldValueSafely(message, "method") != "Page.loadEventFired"
        && JsonUtils.getJsonFieldValueSafely(message, "result", "result", "objectId") == null) {
      nextFunction = { nextIndex, _ -> printToPdf(nextIndex) }
    }
    else {
      nextFunction = ::waitPageForComplete
    }

    // Each poll waits 50 ms before sending, so a page that never renders keeps polling at that
    // pace.
    return Mono.delay(Duration.ofMillis(50)).then(webSocketSession.send(Mono.fromCallable {
      val params = mapOf("expression" to "document.querySelector('.page-not-rendered')",
          "returnByValue" to false)
      webSocketSession.textMessage(createPayload(index, "Runtime.evaluate", params, chromeSessionId))
    }))
  }

  private fun printToPdf(index: Int): Mono<Void> {
    // The printToPDF reply carries the stream handle that readChunks reads from.
    nextFunction = ::readChunks

    return webSocketSession.send(Mono.fromCallable {
      val params = mapOf(
          "printBackground" to true,
          "marginTop" to 0,
          "marginBottom" to 0,
          "marginLeft" to 0,
          "marginRight" to 0,
          "transferMode" to "ReturnAsStream"
      )
      webSocketSession.textMessage(createPayload(index, "Page.printToPDF", params, chromeSessionId))
    })
  }

  private fun readChunks(index: Int, message: String): Mono<Void> = readChunk(index,
      JsonUtils.getJsonFieldValue(message, "result", "stream"), "")

  /**
   * An empty message marks the first call and sends the first IO.read. Each later reply is
   * appended to pdfData, and a reply with eof true closes the stream instead of reading again.
   */
  private fun readChunk(index: Int, stream: String, message: String): Mono<Void> {
    if (message.isNotEmpty()) {
      val isBase64 = JsonUtils.getJsonFieldValue(message, "result", "base64Encoded").toBoolean()
      val data = JsonUtils.getJsonFieldValue(message, "result", "data")

      if (isBase64) {
        pdfData.writeBytes(data.fromBase64())
      }
      else {
        pdfData.writeBytes(data.toByteArray())
      }
    }

    if (message.isNotEmpty() && JsonUtils.getJsonFieldValue(message, "result", "eof").toBoolean()) {
      nextFunction = { nextIndex, _ -> closeBrowser(nextIndex) }

      return webSocketSession.send(Mono.fromCallable {
        val params = mapOf("handle" to stream)
        webSocketSession.textMessage(createPayload(index, "IO.close", params, chromeSessionId))
      })
    }

    // The stream handle is captured here so each following reply keeps reading from the same
    // stream.
    nextFunction = { nextIndex, nextMessage -> readChunk(nextIndex, stream, nextMessage) }

    return webSocketSession.send(Mono.fromCallable {
      val params = mapOf("handle" to stream, "size" to (maxFramePayloadLength * EFFECTIVE_PAYLOAD_MULTIPLIER).toInt())
      webSocketSession.textMessage(createPayload(index, "IO.read", params, chromeSessionId))
    })
  }

  /**
   * Browser.close is sent without a session id. Its reply then closes the websocket and turns into
   * the stored error if there is one.
   */
  private fun closeBrowser(index: Int): Mono<Void> {
    nextFunction = { _, _ ->
      val closed = webSocketSession.close()
      errorThrown?.let { Mono.error<Void>(it) } ?: closed
    }

    return webSocketSession.send(Mono.just(
        webSocketSession.textMessage(createPayload(index, "Browser.close", emptyMap()))
    ))
  }

  /**
   * Writes the id, the method and, when given, the sessionId. Param values that are not String,
   * Boolean, Int, Array or JsonNode are left out of params.
   */
  private fun createPayload(id: Int, method: String, params: Map<String, Any>, sessionId: String? = null): String {
    val payload = JsonUtils.objectMapper().createObjectNode()
        .apply {
          if (sessionId != null) {
            this.put("sessionId", sessionId)
          }
          this.put("id", id)
          this.put("method", method)

          val paramsNode = JsonUtils.objectMapper().createObjectNode()
          params.forEach { param ->
            when (val value = param.value) {
              is String -> paramsNode.put(param.key, value)

              is Boolean -> paramsNode.put(param.key, value)

              is Int -> paramsNode.put(param.key, value)

              is Array<*>  -> paramsNode.putArray(param.key)
                  .apply {
                    value.forEach {
                      this.add(JsonUtils.objectMapper().valueToTree<JsonNode>(it))
                    }
                  }

              is JsonNode -> paramsNode.set<JsonNode>(param.key, value)
            }
          }

          this.replace("params", paramsNode)
        }

    return JsonUtils.objectMapper().writeValueAsString(payload)
  }

  fun matched(result: String) = resultFilter.matched(result)

  /**
   * Runs only when the reply to the last sent id has arrived and no conditions remain, or when an
   * error was set. For example, with nextIndex 3, a call for index 2 with no conditions runs step
   * 3.
   */
  fun executeNextOnComplete(message: String, index: Int): Mono<Void> = Mono.fromCallable { nextIndex }
      .filter { it == index + 1 && resultFilter.conditions.isEmpty() || errorThrown != null }
      .flatMap {
        // The next step waits for the reply that carries its own id.
        resultFilter.conditions[arrayOf("id")] = nextIndex
        nextFunction(nextIndex++, message)
      }

  /**
   * The next executeNextOnComplete call runs closeBrowser, even if the reply ids or conditions do
   * not match.
   */
  fun setCloseOnError(error: Throwable) {
    errorThrown = error
    nextFunction = { index, _ -> closeBrowser(index) }
  }

  fun noErrors() = errorThrown == null
}
