/*
 * REST endpoints for the Cosmos client API. Each endpoint first finds the calling host from the
 * request headers through CcrAuthenticationService. GET settings returns the generated settings
 * schema, or 304 when the policy export reports no change against If-None-Match. PATCH settings
 * applies changes only when the host's policy counter matches If-Match and patching is enabled.
 * PATCH node binds the host to a pns_id. The nested CosmosPushConfigurer, which @DependsOn makes
 * Spring create before this controller, queues a refresh message for every host whose policies
 * change.
 */
package com.telteno.fspms.oneclient.web.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.telteno.commons.java.spring.security.SecurityContextUtils;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.policy.OptionalPolicyExport;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyExport;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.oneclient.service.CcrAuthenticationService;
import com.telteno.fspms.oneclient.service.CosmosSettingsService;
import com.telteno.fspms.oneclient.service.CosmosSettingsValidationException;
import com.telteno.fspms.policy.PolicyCounterUtils;
import com.telteno.fspms.service.cosmos.CosmosSchemaGenerator;
import com.telteno.fspms.service.policy.PolicyExportService;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.MaxRequestBodySize;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@RestController
@DependsOn("cosmosPushConfigurer")
public class CosmosController extends OneClientControllerExceptionHandler {

    private final CcrAuthenticationService ccrAuthenticationService;
    private final PolicyExportService policyExportService;
    private final CosmosSchemaGenerator cosmosSchemaGenerator;
    private final CosmosSettingsService cosmosSettingsService;
    private final PnsRegistrar pnsRegistrar;
    private final CurrentEventLoop currentEventLoop;
    /**
     * Read from cosmos.patch.enabled, false when unset. When false, a PATCH with a matching
     * counter gets 501 instead of being applied.
     */
    private final boolean patchEnabled;

    public CosmosController(CcrAuthenticationService ccrAuthenticationService,
                            PolicyExportService policyExportService,
                            CosmosSchemaGenerator cosmosSchemaGenerator,
                            CosmosSettingsService cosmosSettingsService,
                            PnsRegistrar pnsRegistrar,
                            CurrentEventLoop currentEventLoop,
                            @Value("${cosmos.patch.enabled:false}") boolean patchEnabled) {
        this.ccrAuthenticationService = ccrAuthenticationService;
        this.policyExportService = policyExportService;
        this.cosmosSchemaGenerator = cosmosSchemaGenerator;
        this.cosmosSettingsService = cosmosSettingsService;
        this.pnsRegistrar = pnsRegistrar;
        this.currentEventLoop = currentEventLoop;
        this.patchEnabled = patchEnabled;
    }

    @GetMapping(path = {"/cosmos/client-api/v3/clients/me/products/bs/settings", "/cosmos/client-api/v3/clients/me/products/any/settings"},
            produces = MediaType.APPLICATION_JSON_VALUE)
    public Mono<ResponseEntity<Mono<DataBuffer>>> getSettings(ServerHttpRequest serverHttpRequest) {
        HttpHeaders requestHeaders = serverHttpRequest.getHeaders();

        // Null when the header is absent; exportPolicyIfChanged receives the counter and decides
        // whether new policies are returned.
        String clientPolicyCounter = getClientPolicyCounter(requestHeaders, HttpHeaders.IF_NONE_MATCH);
        // Captured on the request thread so that work after the service calls can return to this
        // event loop through publishOn.
        Scheduler requestEventLoop = currentEventLoop.getScheduler();

        return ccrAuthenticationService.findImportedHost(requestHeaders)
                .flatMap(host -> policyExportService.exportPolicyIfChanged(host, clientPolicyCounter))
                .publishOn(requestEventLoop)
                .flatMap(this::exportSettingsIfModified);
    }

    private Mono<ResponseEntity<Mono<DataBuffer>>> exportSettingsIfModified(OptionalPolicyExport optionalPolicyExport) {
        // With updated policies, the result is 200 with the generated schema and the new counter
        // as ETag; otherwise it is 304 carrying only the ETag.
        return optionalPolicyExport.updatedPolicies().isPresent()
                ? Mono.just(optionalPolicyExport.updatedPolicies().get())
                    .map(cosmosSchemaGenerator::generateSchema)
                    .map(settings -> ResponseEntity.ok()
                            .eTag(optionalPolicyExport.getPolicyCounter())
                            .body(settings))
                : Mono.empty().then(Mono.just(ResponseEntity
                    .status(HttpStatus.NOT_MODIFIED)
                    .eTag(optionalPolicyExport.getPolicyCounter())
                    .build()));
    }

    @PatchMapping(path = {"/cosmos/client-api/v3/clients/me/products/bs/settings", "/cosmos/client-api/v3/clients/me/products/any/settings"},
            consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @MaxRequestBodySize("${maxUploadedPackageSize:1048576}")
    public Mono<ResponseEntity<Mono<DataBuffer>>> patchSettings(ServerHttpRequest request,
                                                                ServerHttpResponse response,
                                                                @RequestBody JsonNode requestBody,
                                                                @RequestParam(name = "return-data", required = false, defaultValue = "false") boolean returnData) {

        HttpHeaders requestHeaders = request.getHeaders();
        // Uses If-Match here, unlike the If-None-Match of GET, because the counter is a
        // precondition for the write.
        String requestPolicyCounter = getClientPolicyCounter(requestHeaders, HttpHeaders.IF_MATCH);
        Scheduler requestEventLoop = currentEventLoop.getScheduler();

        // The host's current counter is quoted and set as ETag on the raw response before the
        // counter check runs.
        Mono<ResponseEntity<Mono<DataBuffer>>> settings = ccrAuthenticationService.findImportedHost(requestHeaders)
                .doOnNext(host -> response.getHeaders().set(HttpHeaders.ETAG, "\"" + host.getPolicyCounter() + "\""))
                .flatMap(host -> applyChangesIfPolicyCounterMatch(host, requestBody, requestPolicyCounter, requestEventLoop));

        if (returnData) {
            return settings;
        } else {
            // Without return-data, the 200 result becomes 204 with the same ETag; exportSettings
            // always sets one, which requireNonNull relies on. Errors and an empty result pass
            // through map unchanged.
            return settings.map(it -> ResponseEntity.noContent()
                            .eTag(Objects.requireNonNull(it.getHeaders().getETag()))
                            .build());
        }
    }

    @NotNull
    private Mono<ResponseEntity<Mono<DataBuffer>>> applyChangesIfPolicyCounterMatch(Host host, JsonNode requestBody,
                                                             String requestPolicyCounter, Scheduler requestEventLoop ) {
        String hostPolicyCounter = host.getPolicyCounter();
        // When the helper rejects the pair, the result is the shared VERSION_MISMATCH exception,
        // HTTP 412, and nothing is applied.
        if (PolicyCounterUtils.countersPresentAndEqual(hostPolicyCounter, requestPolicyCounter)) {
            return patchEnabled ? applyChanges(host, requestBody, requestEventLoop) : Mono.error(new ResponseStatusException(HttpStatus.NOT_IMPLEMENTED));
        }
        else {
            return Mono.error(CosmosControllerException.VERSION_MISMATCH);
        }
    }

    @NotNull
    private Mono<ResponseEntity<Mono<DataBuffer>>> applyChanges(Host host, JsonNode requestBody, Scheduler requestEventLoop) {
        // The blocking apply runs as the system user on the elastic scheduler. A
        // CosmosSettingsValidationException becomes 422 "invalid_settings" carrying its errors.
        // After that, the host's policy is exported again and handled back on the request event
        // loop, so the reply reflects the new counter.
        return Mono.fromRunnable(() -> AuthUtils.runAsSystemUser(() ->
                        cosmosSettingsService.applyChanges(host, requestBody)))
                        .onErrorMap(CosmosSettingsValidationException.class, e -> new CosmosControllerException(
                                HttpStatus.UNPROCESSABLE_ENTITY,
                                "invalid_settings",
                                e.getErrors()))
                .subscribeOn(Schedulers.elastic())
                .then(policyExportService.exportPolicy(host))
                .publishOn(requestEventLoop)
                .map(this::exportSettings);
    }

    /**
     * The ETag is the export's policy counter, so the client can use it as If-Match for the next
     * PATCH.
     */
    private ResponseEntity<Mono<DataBuffer>> exportSettings(PolicyExport policyExport) {
        return ResponseEntity
                .ok()
                .eTag(policyExport.getPolicyCounter())
                .body(cosmosSchemaGenerator.generateSchema(policyExport));
    }

    /**
     * Returns null for a missing header without validation. Otherwise one pair of surrounding
     * quotes is stripped before validation: "\"42\"" becomes "42", "42" stays as is, and a lone
     * "\"" is kept because its length is under 2.
     */
    private String getClientPolicyCounter(HttpHeaders requestHeaders, String header) {
        String value = requestHeaders.getFirst(header);
        if (value == null) {
            return null;
        }

        value = value.length() >= 2
                && value.charAt(0) == '"'
                && value.charAt(value.length() - 1) == '"'
                ? value.substring(1, value.length() - 1) : value;
        return PolicyCounterUtils.requireBlankOrPositiveCounter(value);
    }

    @PatchMapping(path = {"/cosmos/client-api/v3/clients/me/products/bs/node", "/cosmos/client-api/v3/clients/me/products/any/node"},
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @MaxRequestBodySize("${maxUploadedPackageSize:1048576}")
    public Mono<ResponseEntity<?>> patchNode(@RequestBody Map<String, String> requestBody,
                                             ServerHttpRequest serverHttpRequest) {
        // then() emits 204 after the chain completes whether or not a host was found; errors still
        // propagate. A body without "pns_id" passes null to bindAliasToPnsId.
        return ccrAuthenticationService.findImportedHost(serverHttpRequest.getHeaders())
                .map(Host::getHostIdentity)
                .doOnNext(hostIdentity -> pnsRegistrar.bindAliasToPnsId(hostIdentity, requestBody.get("pns_id")))
                .then(Mono.just(ResponseEntity.noContent().build()));
    }

    @Component("cosmosPushConfigurer")
    public static class CosmosPushConfigurer {

        public CosmosPushConfigurer(Policies policies, PnsRegistrar pnsRegistrar) {
            // The listener is registered under the FSPMS_USER security context rather than the
            // caller's.
            SecurityContextUtils.runAs(AuthUtils.FSPMS_USER, () -> {
                // Only the host identities, the map keys, are used; the counter values are
                // ignored. Hosts with no queue for their alias are skipped.
                policies.addHostPoliciesModifiedListener(hostIdentityToCounter -> hostIdentityToCounter.keySet()
                        .forEach(i -> pnsRegistrar.getQueueByAlias(i).ifPresent(q -> {
                            q.addMessage("{\"pns_message_type_id\":\"cosmos.settings.refresh\"}");
                        })));
            });
        }
    }
}
