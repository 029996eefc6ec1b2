/*
 * Serves the public management key as an octet-stream download named admin.pub, taking the key for
 * the root domain from ManagementKeys. The constructor rejects null collaborators. A request gets
 * status 403 and no body when the JVM system property forbidDownloadingPublicKey is set to true.
 */
package com.telteno.fspms.keys;

import com.telteno.common.lang.AssertUtils;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.util.ServletUtils;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.HttpRequestHandler;

public class PublicKeyRequestHandler implements HttpRequestHandler {

    private final ManagementKeys managementKeys;
    private final DomainTree domainTree;

    @Inject
    public PublicKeyRequestHandler(final ManagementKeys managementKeys, final DomainTree domainTree) {
        AssertUtils.checkParamIsNotNull(managementKeys);
        AssertUtils.checkParamIsNotNull(domainTree);
        this.managementKeys = managementKeys;
        this.domainTree = domainTree;
    }

    @Override
    public void handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Boolean.getBoolean reads a system property and is true only when its value equals
        // "true", ignoring case.
        if (Boolean.getBoolean("forbidDownloadingPublicKey")) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else {
            response.setContentType("application/octet-stream");
            ServletUtils.setDownloadFileName(response, "admin.pub");
            // The key bytes are requested for the root domain id, and ServletUtils writes them as
            // the response body.
            ServletUtils.sendResponseContent(response, managementKeys.getPublicKey(domainTree.getRootDomainId()));
        }
    }
}
