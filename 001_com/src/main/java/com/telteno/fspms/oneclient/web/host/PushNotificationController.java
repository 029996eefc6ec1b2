/*
 * Serves a polling push-notification API: clients register to get an id from PnsRegistrar, then
 * long-poll one or more queues for messages, then post acknowledgements. The id returned at
 * registration is used as both pns_id and poll_token, and polling looks queues up by that token.
 * Each poll races its queues against a timer with Mono.first, so the first queue to answer decides
 * the response, or a 204 once the timeout ends. Response bodies are JSON strings built by hand,
 * and exception handlers turn an unknown token into 403 and a disabled service into 409.
 */
package com.telteno.fspms.oneclient.web.host;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.utils.reactive.MaxRequestBodySize;
import com.google.common.annotations.VisibleForTesting;

import io.jsonwebtoken.Jwts;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuples;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
public class PushNotificationController extends OneClientControllerExceptionHandler {
    /**
     * Sent to clients in seconds: 36 hours gives 129600 in poll_token_expiry_seconds.
     */
    private static final Duration POLL_TOKEN_EXPIRY_SECONDS = Duration.ofHours(36);
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(300);
    /**
     * Equal to the default, so a client can shorten the poll wait but never make it longer than
     * 300 seconds.
     */
    private static final Duration MAX_TIMEOUT = DEFAULT_TIMEOUT;

    private final PnsRegistrar pnsRegistrar;
    private final boolean pnsDisabled;

    /**
     * pnsDisabled is false when the property is unset; when true only registration is refused,
     * while polling and ack still run.
     */
    public PushNotificationController(PnsRegistrar pnsRegistrar, @Value("${pnsDisabled:false }") boolean pnsDisabled) {
        this.pnsRegistrar = pnsRegistrar;
        this.pnsDisabled = pnsDisabled;
    }

    /**
     * The 1048576 limit applies when maxUploadedPackageSize is not set.
     */
    @PostMapping(path = "/api/pns/client/register/v2/register", produces = APPLICATION_JSON_VALUE)
    @MaxRequestBodySize("${maxUploadedPackageSize:1048576}")
    public Mono<String> registerClient(@RequestBody RegisterClient registrationRequest) {
        // Checked before register, so a disabled service allocates no id; the error becomes the
        // 409 body from pnsIsDisabled.
        if (pnsDisabled) {
            return Mono.error(new DisabledPnsException());
        }
        String newPnsId = pnsRegistrar.register();
        // The same id goes out as both pns_id and poll_token, which is how drainMessages later
        // finds the queue by token.
        return Mono.just("{\n" +
                         "  \"pns_id\": \"" + newPnsId + "\",\n" +
                         "  \"poll_token\": \"" + newPnsId + "\",\n" +
                         "  \"poll_token_expiry_seconds\": " + POLL_TOKEN_EXPIRY_SECONDS.getSeconds() + "\n" +
                         "}");
    }

    @GetMapping(path = "/api/poll/v2/messages", produces = APPLICATION_JSON_VALUE)
    public Mono<ResponseEntity<String>> drainMessages(@RequestParam(name = "poll_tokens") String poll_tokens,
                                                      @RequestParam(name = "timeout", required = false) Long timeout) {
        Duration timeoutDuration = getTimeoutDuration(timeout);
        // The timer source emits 204 once the wait ends, so a poll with no messages gets an empty
        // answer instead of waiting forever.
        Mono<ResponseEntity<String>> noContentAfterTimeout =
                Mono.delay(timeoutDuration)
                    .then(Mono.just(ResponseEntity.noContent().build()));
        // Tokens come comma-separated; for example a,b gives two queues to wait on.
        List<String> pollTokens = StringUtils.parseCommaSeparatedValuesAsList(poll_tokens);
        // Queue lookup runs now, while the list is built, so an unknown token throws
        // ForbiddenPollTokenException from this method before any wait starts, and the client gets
        // 403 naming that token.
        List<Mono<ResponseEntity<String>>> responses =
                Stream.concat(pollTokens.stream()
                                 .map(pollToken -> Tuples.of(pollToken,
                                                             pnsRegistrar.getQueueByPnsId(pollToken)
                                                                         .orElseThrow(() -> new ForbiddenPollTokenException(pollToken))))
                                 .map(queue -> {
                                     String pollToken = queue.getT1();
                                     // Cancelling the Mono also cancels the queue's future, so a
                                     // drain that loses the race stops waiting. The false argument
                                     // means a running task is not interrupted.
                                     // The queue is drained only when this source is subscribed.
                                     return Mono.defer(() -> {
                                                    CompletableFuture<List<PnsQueue.PnsMessage>> f = queue.getT2().drainMessages();
                                                    return Mono.fromFuture(f)
                                                               .doOnCancel(() -> f.cancel(false));
                                                })
                                                .map(messages -> messages.isEmpty() ?
                                                                 ResponseEntity.noContent().<String>build() :
                                                                 ResponseEntity.ok(responseWithMessages(messages, pollToken)));
                                 }),
                       Stream.of(noContentAfterTimeout))
                     .collect(Collectors.toList());

        // Mono.first subscribes to every drain and to the timer, takes whichever signals first and
        // cancels the rest; if a drain fails first, that error is what the client gets.
        return Mono.first(responses);
    }

    /**
     * Example: null gives 300 seconds, 600 is capped at 300, and 30 stays 30 seconds.
     */
    private Duration getTimeoutDuration(Long optionalTimeout) {
        Duration timeoutDuration;
        if (optionalTimeout == null) {
            timeoutDuration = DEFAULT_TIMEOUT;
        } else if (Duration.ofSeconds(optionalTimeout).compareTo(MAX_TIMEOUT) > 0) {
            timeoutDuration = MAX_TIMEOUT;
        } else {
            timeoutDuration = Duration.ofSeconds(optionalTimeout);
        }
        return timeoutDuration;
    }

    /**
     * Wraps the drained messages in a one-element array with code success and repeats the token as
     * both pns_id and poll_token; two messages are joined by a comma and a newline inside
     * messages.
     */
    private String responseWithMessages(List<PnsQueue.PnsMessage> messages, String pnsId) {
        return "[\n" +
               "  {\n" +
               "    \"code\": \"success\",\n" +
               "    \"messages\": [\n" +
               messages.stream()
                       .map(this::messageEntry)
                       .collect(Collectors.joining(",\n")) +
               "\n    ]," +
               "\n    \"pns_id\": \"" + pnsId + "\"," +
               "\n    \"poll_token\": \"" + pnsId + "\"" +
               "\n  }\n" +
               "]";
    }

    private String messageEntry(PnsQueue.PnsMessage pnsMessage) {
        // jsonData is inserted as-is, both here and in the data field, so it must already be JSON
        // text.
        String jwtPayload = "{\"data\": " + pnsMessage.jsonData + "}";
        String jwt = jwt(jwtPayload);
        return "      {\n" +
               "        \"message_id\": \"" + pnsMessage.id + "\",\n" +
               "        \"data\": " + pnsMessage.jsonData + ",\n" +
               "        \"jwt\": \"" + jwt + "\"\n" +
               "      }";
    }

    /**
     * No signing key is set on the builder; the token carries only the data wrapper payload built
     * by messageEntry.
     */
    @SuppressWarnings("deprecation")
    private String jwt(String data) {
        return Jwts.builder().setPayload(data).compact();
    }

    /**
     * The Ack body is deserialized but not read; the reply is always code success, and no queue is
     * touched here.
     */
    @PostMapping(path = "/api/poll/v2/ack", produces = APPLICATION_JSON_VALUE)
    @MaxRequestBodySize("${maxUploadedPackageSize:1048576}")
    public ResponseEntity<String> ignoreAck(@RequestBody Ack ack) {
        return ResponseEntity.ok(
                "{\n" +
                "  \"code\": \"success\"\n" +
                "}"
        );
    }

    /**
     * The token named in the 403 body is the first unknown one met while the drain list is built.
     */
    @ExceptionHandler(ForbiddenPollTokenException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    private String forbiddenPollToken(ForbiddenPollTokenException e) {
        return String.format(
                "{\n" +
                "  \"code\": \"forbidden\",\n" +
                "  \"message\": \"Invalid poll token\",\n" +
                "  \"tokens\": [\"%s\"]\n" +
                "}",
                e.pollToken
        );
    }

    /**
     * Maps DisabledPnsException from registerClient to 409 with a fixed body.
     */
    @ExceptionHandler(DisabledPnsException.class)
    @ResponseStatus(HttpStatus.CONFLICT)
    private String pnsIsDisabled() {
        return "{\n" +
               "  \"code\": \"conflict\",\n" +
               "  \"message\" : \"PNS is disabled\"\n" +
               "}";
    }

    @VisibleForTesting
    static final class ForbiddenPollTokenException extends RuntimeException {
        private final String pollToken;

        private ForbiddenPollTokenException(String pollToken) {
            this.pollToken = pollToken;
        }
    }

    @VisibleForTesting
    static final class DisabledPnsException extends RuntimeException {
    }

    /**
     * Unknown fields in the registration body are ignored; only platform is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @VisibleForTesting
    static final class RegisterClient {
        final String platform;

        @JsonCreator
        public RegisterClient(@JsonProperty(value = "platform", required = true) String platform) {
            // platform is required, and AssertUtils.checkParam is given whether it equals FSLEGACY
            // ignoring case, so fslegacy also matches.
            AssertUtils.checkParam("FSLEGACY".equalsIgnoreCase(platform));
            this.platform = platform;
        }
    }

    /**
     * Request shape for ack: a messages array whose entries each hold message_ids and a
     * poll_token.
     */
    @VisibleForTesting
    static final class Ack {
        @JsonProperty
        AckMessage[] messages;
    }

    @VisibleForTesting
    static final class AckMessage {
        @JsonProperty
        String[] message_ids;
        @JsonProperty
        String poll_token;
    }
}
