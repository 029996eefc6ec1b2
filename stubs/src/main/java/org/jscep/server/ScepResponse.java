// Stand-in for org.jscep.server.ScepResponse of the callback-style jscep server API, which no jscep release ships.
package org.jscep.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScepResponse {

    private final int status;
    private final Map<String, List<String>> multiValueHeaders = new LinkedHashMap<>();
    private final byte[] body;

    ScepResponse(int status, String contentType, byte[] body) {
        this.status = status;
        this.body = body;
        if (contentType != null)
            header("Content-Type", contentType);
    }

    static ScepResponse text(int status, String text) {
        return new ScepResponse(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    ScepResponse header(String name, String value) {
        multiValueHeaders.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        return this;
    }

    public int getStatus() {
        return status;
    }

    public Map<String, List<String>> getMultiValueHeaders() {
        return multiValueHeaders;
    }

    /**
     * Null for responses without a body (405).
     */
    public byte[] getBody() {
        return body;
    }
}
