package com.telteno.fspms.keys;

import com.telteno.common.lang.AssertUtils;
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

    @Inject
    public PublicKeyRequestHandler(final ManagementKeys managementKeys) {
        AssertUtils.checkParamIsNotNull(managementKeys);
        this.managementKeys = managementKeys;
    }

    @Override
    public void handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // When downloading is forbidden, the response is a bare 403 with no body.
        if (managementKeys.isPublicKeyDownloadingForbidden()) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else {
            response.setContentType("application/octet-stream");
            // The key is sent as a binary attachment named admin.pub.
            ServletUtils.setDownloadFileName(response, "admin.pub");
            ServletUtils.sendResponseContent(response, managementKeys.getPublicKey());
        }
    }
}
