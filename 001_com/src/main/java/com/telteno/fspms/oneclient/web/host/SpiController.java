/*
 * Answers client update checks under an spi path keyed by tenant and product. One fixed tenant and
 * product path is forwarded to a configured update server, and the upstream status and body are
 * passed back. Other paths build a reply from the local Guts2 update on a single channel, but only
 * for supported product editions, and take the product version from that update's title. If any
 * step along that chain comes up empty, the reply is 404.
 */
package com.telteno.fspms.oneclient.web.host;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.lang.EntityKt;
import com.telteno.common.product.ProductEdition;
import com.telteno.fspms.config.WebClientFactory;
import com.telteno.fspms.service.guts2.server.Guts2UpdatesService;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
public class SpiController extends OneClientControllerExceptionHandler {
    /**
     * The only channel that update reads; the reply always lists its upgrade under the key win32.
     */
    public static final String CS_UPGRADE_CHANNEL = "oneclient-cs14-win32";
    /**
     * matches() must cover the whole title, so the title has to end in CS, optional spaces and
     * three number groups; Client Security CS 15.10.123 yields 15.10.123. The unescaped dots match
     * any character, so 15-10-123 matches too.
     */
    private static final Pattern CS_UPGRADE_TITLE = Pattern.compile(".*[cC][sS]\\s*(\\d+.\\d+.\\d+)");

    private final Guts2UpdatesService updatesService;
    private final WebClientFactory webClientFactory;
    private final URI linuxUpdateUri;

    /**
     * linuxUpdateUri has a default when the property is unset, and only linuxUpdate uses it.
     */
    public SpiController(Guts2UpdatesService updatesService, WebClientFactory webClientFactory, @Value("${linuxUpdateUri:https://update.vendor.example}") URI linuxUpdateUri) {
        this.updatesService = updatesService;
        this.webClientFactory = webClientFactory;
        this.linuxUpdateUri = linuxUpdateUri;
    }

    @Order(1)
    @GetMapping(path = "/update/spi/55/operators/78080/products/1353", produces = APPLICATION_JSON_VALUE)
    public Mono<ResponseEntity<Mono<String>>> linuxUpdate(ServerHttpRequest serverHttpRequest, @RequestParam MultiValueMap<String, String> requestParams) {
        // The upstream URI keeps this request's path and query parameters on the configured host;
        // for example ?a=1 on the forwarded path goes through unchanged.
        return Mono.just(UriComponentsBuilder.fromUri(linuxUpdateUri)
                .path(serverHttpRequest.getPath().value())
                .queryParams(requestParams)
                .build().toUri())
                .flatMap(uri -> Mono.defer(() -> webClientFactory.fsCloudClient().get().uri(uri)
                        .exchange()
                        .map(response -> ResponseEntity
                                .status(response.statusCode())
                                .body(response.bodyToMono(String.class)))));
    }

    @Order(2)
    @GetMapping(path = "/update/spi/55/operators/{tenantId}/products/{productId}", produces = APPLICATION_JSON_VALUE)
    public Mono<UpdateResponse> update(@PathVariable Long tenantId, @PathVariable int productId) {
        // Each step can end empty: an unsupported edition, an empty result from
        // getLocalUpdateByChannel, or a title with no version. switchIfEmpty turns every one of
        // these into 404.
        return Mono.just(productId)
                .filter(this::supportsUpgrade)
                .flatMap(productEdition -> updatesService.getLocalUpdateByChannel(CS_UPGRADE_CHANNEL))
                .flatMap(upgradeVersion -> parseProductVersion(upgradeVersion.getTitle())
                        .map(productVersion -> {
                            // The Guts2 name, cookie and version fill series, cookie and version,
                            // and productVersion is the group parsed from the title.
                            UpdateResponse.Upgrade upgrade = new UpdateResponse.Upgrade(upgradeVersion.getName(), upgradeVersion.getCookie(), upgradeVersion.getVersion(), productVersion);
                            return Mono.just(new UpdateResponse(upgrade, buildConfig(tenantId, productId)));
                        })
                        .orElse(Mono.empty()))
                .switchIfEmpty(Mono.defer(() -> Mono.error(upgradeChannelNotFound())));
    }

    /**
     * Only the client security standard and premium editions qualify; an id that resolveEnum
     * rejects with IllegalArgumentException counts as unsupported, so the request does not fail
     * with that exception.
     */
    private boolean supportsUpgrade(Integer productId) {
        try {
            ProductEdition productEdition = EntityKt.resolveEnum(productId, ProductEdition.class);
            return Arrays.asList(
                    ProductEdition.CLIENT_SECURITY_STANDARD,
                    ProductEdition.CLIENT_SECURITY_PREMIUM
            ).contains(productEdition);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private ResponseStatusException upgradeChannelNotFound() {
        return new ResponseStatusException(HttpStatus.NOT_FOUND, "Not found");
    }

    private Optional<String> parseProductVersion(String title) {
        Matcher productVersionMatcher = CS_UPGRADE_TITLE.matcher(title);
        return productVersionMatcher.matches() ? Optional.of(productVersionMatcher.group(1)) : Optional.empty();
    }

    /**
     * Echoes the tenant and product ids, with config version fixed at 1; each call builds a new
     * map.
     */
    private Map<String, Object> buildConfig(Long tenantId, int productId) {
        Map<String, Object> config = new HashMap<>();
        config.put("operator", tenantId);
        config.put("product", productId);
        config.put("version", 1L);
        return config;
    }

    /**
     * Serialized as upgrades, holding the single win32 entry, and config; for example tenant 5
     * gives config operator 5, the requested product and version 1.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static final class UpdateResponse {
        @JsonProperty("upgrades")
        private Map<String, Upgrade> upgrades;
        @JsonProperty("config")
        private Map<String, Object> config;

        UpdateResponse(UpdateResponse.Upgrade upgrade, Map<String, Object> config) {
            this.upgrades = Collections.singletonMap("win32", upgrade);
            this.config = config;
        }

        public Map<String, Upgrade> getUpgrades() {
            return upgrades;
        }

        public Map<String, Object> getConfig() {
            return config;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        static final class Upgrade {
            @JsonProperty("guts2_series")
            String series;
            @JsonProperty("guts2_cookie")
            String cookie;
            @JsonProperty("guts2_version")
            Long version;
            @JsonProperty("version")
            String productVersion;

            Upgrade(String series, String cookie, long version, String productVersion) {
                this.series = series;
                this.cookie = cookie;
                this.version = version;
                this.productVersion = productVersion;
            }
        }
    }
}
