/*
 * Forwards host-interface requests to one fixed upstream server and rewrites the identifying
 * headers on the way. The constructor gives the base proxy a client supplier from the factory and
 * a function that rebases each incoming URI onto the upstream server. The two overrides replace
 * the outgoing User-Agent and Forwarded headers: the client's agent gets the proxy's agent
 * appended, and the forwarding chain from earlier hops is kept, with an entry for this hop added.
 * Both read only the incoming request and write only the target headers.
 */
package com.telteno.fspms.proxy.controllers;

import com.telteno.common.http.UserAgent;
import com.telteno.fspms.config.WebClientFactory;
import com.telteno.fspms.hostinterface.TransparentHttpProxy;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;

public abstract class HostInterfaceProxyAdapter extends TransparentHttpProxy {
    private final UserAgent proxyUserAgent;

    private static URI toUpstreamServerUri(URI upstreamServer, URI uri) {
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        if (path == null && query == null) {
            return upstreamServer;
        }
        StringBuilder builder = new StringBuilder(upstreamServer.toString());
        if (path != null) {
            builder.append(path);
        }
        if (query != null) {
            builder.append('?').append(query);
        }
        return URI.create(builder.toString());
    }

    protected HostInterfaceProxyAdapter(WebClientFactory webClientFactory, UserAgent proxyUserAgent, URI upstreamServer) {
        // The mapping closes over upstreamServer, so every proxied request is rebased onto the
        // same server given at construction.
        super(webClientFactory::upstreamProxyClient, uri -> toUpstreamServerUri(upstreamServer, uri));
        this.proxyUserAgent = proxyUserAgent;
    }

    @Override
    protected void setUserAgent(ServerHttpRequest request, HttpHeaders targetHeaders) {
        targetHeaders.set(HttpHeaders.USER_AGENT, appendProxyAgent(request.getHeaders()));
    }

    /**
     * Keeps the client's agent and adds the proxy's after a space, e.g. "curl/8.0" becomes
     * "curl/8.0 " followed by the proxy agent. A missing or blank client agent yields the proxy
     * agent alone.
     */
    private String appendProxyAgent(HttpHeaders httpHeaders) {
        String userAgent = httpHeaders.getFirst(HttpHeaders.USER_AGENT);
        if (StringUtils.isNotBlank(userAgent)) {
            return userAgent + " " + this.proxyUserAgent.toString();
        } else {
            return this.proxyUserAgent.toString();
        }
    }

    @Override
    protected void setForwarded(ServerHttpRequest request, HttpHeaders targetHeaders) {
        targetHeaders.set("Forwarded", appendForwarded(request));
    }

    private String appendForwarded(ServerHttpRequest request) {
        HttpHeaders httpHeaders = request.getHeaders();
        Stream<String> forwarded;
        List<String> forwardedMultiValue = httpHeaders.get("Forwarded");
        if (forwardedMultiValue != null) {
            forwarded = forwardedMultiValue.stream();
        } else {
            forwardedMultiValue = httpHeaders.get("X-Forwarded-For");
            if (forwardedMultiValue != null) {
                forwarded = forwardedMultiValue
                        .stream()
                        .flatMap(value -> Stream.of(value.split(",")))
                        .map(String::trim)
                        .map(this::quoteIPv6IfNeeded)
                        .map(ip -> "for=" + ip);
            } else {
                forwarded = Stream.empty();
            }
        }
        InetSocketAddress remoteAddress = request.getRemoteAddress();
        // This hop's element is added only when both the remote address and a Host header are
        // known; otherwise earlier hops pass through alone.
        if (remoteAddress != null) {
            InetAddress address = remoteAddress.getAddress();
            // An unresolved socket address has no InetAddress, so its host string is used instead.
            String clientIpAddress = quoteIPv6IfNeeded(address != null ? address.getHostAddress() : remoteAddress.getHostString());
            String scheme = request.getURI().getScheme();
            final String forwardedHeader = "Host";
            String host = httpHeaders.getFirst(forwardedHeader);
            if (host != null) {
                String quotedHost = quoteHostIfNeeded(host);
                String currentForwarded = String.format("for=%s;proto=%s;host=%s", clientIpAddress, scheme, quotedHost);
                forwarded = Stream.concat(forwarded, Stream.of(currentForwarded));
            }
        }
        return forwarded.collect(Collectors.joining(","));
    }

    /**
     * Quotes any host containing a colon, which covers host:port values such as "example:8080" as
     * well as IPv6 literals. A Forwarded token may not contain a colon, so such values must be
     * quoted strings.
     */
    private String quoteHostIfNeeded(String host) {
        if (!host.contains(":")) {
            // no IPv6 literal address, leave as-is
            return host;
        }
        return "\"" + host + "\"";
    }

    /**
     * Any address containing a colon is treated as IPv6, then bracketed and quoted as Forwarded
     * requires, e.g. ::1 becomes "[::1]" with the quotes included.
     */
    private String quoteIPv6IfNeeded(String ipAddress) {
        if (!ipAddress.contains(":")) {
            // no IPv6, leave as-is
            return ipAddress;
        }
        return "\"[" + ipAddress + "]\"";
    }
}
