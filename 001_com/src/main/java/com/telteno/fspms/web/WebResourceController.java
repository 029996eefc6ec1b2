/*
 * Loads every png, svg, ico and css file under the webresources classpath package into memory
 * once, at construction, and serves them from that map by request path. Each file is keyed by its
 * path relative to the package directory, so a request matches only if its path equals that suffix
 * exactly. Unknown paths raise NotFoundException.
 */
package com.telteno.fspms.web;

import com.telteno.common.io.ResourceStreamUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.NotFoundException;
import com.telteno.common.util.ResourceUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.io.Resource;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WebResourceController {

    private final static String WEBRESOURCES = "com.telteno.fspms.webresources";
    private final Map<String, byte[]> resources;

    public WebResourceController() {
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two resources that
        // resolve to the same web path make construction fail.
        resources = FCollections.concat(
                loadResources("png"),
                loadResources("svg"),
                loadResources("ico"),
                loadResources("css")
        ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Stream<Map.Entry<String, byte[]>> loadResources(String extension) {
        return ResourceStreamUtils.classpathResourceStream("**/*." + extension, WEBRESOURCES).map(this::loadResource);
    }

    private Map.Entry<String, byte[]> loadResource(Resource resource) {
        try {
            String path = resource.getURI().toString();
            // The dotted and slashed package names have equal length, so for a URI ending in
            // com/telteno/fspms/webresources/images/a.png the key is /images/a.png.
            String webPath = path.substring(path.indexOf(WEBRESOURCES.replace('.', '/')) + WEBRESOURCES.length());
            return FCollections.entry(webPath, ResourceUtils.getResourceAsBytes(resource));
        } catch (IOException e) {
            // A read failure is rethrown unchecked, which aborts the stream and with it the
            // constructor.
            throw new UncheckedIOException(e);
        }
    }

    @GetMapping(path="/images/**/*.png", produces="image/png")
    public byte[] png(ServerHttpRequest request) {
        return getResource(request);
    }

    @GetMapping(path="/images/**/*.svg", produces="image/svg+xml")
    public byte[] svg(ServerHttpRequest request) {
        return getResource(request);
    }

    @GetMapping(path="/images/**/*.ico", produces="image/x-icon")
    public byte[] ico(ServerHttpRequest request) {
        return getResource(request);
    }

    @GetMapping(path="/style/*.css", produces="text/css")
    public byte[] css(ServerHttpRequest request) {
        return getResource(request);
    }

    private byte[] getResource(ServerHttpRequest request) {
        // Only the path is used, so a query string does not affect the lookup.
        String path = request.getURI().getPath();
        byte[] bytes = resources.get(path);

        if (bytes == null) {
            throw new NotFoundException();
        }

        return bytes;
    }

}
