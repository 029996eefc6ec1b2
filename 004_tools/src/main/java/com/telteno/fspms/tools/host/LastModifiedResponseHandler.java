/*
 * Response handler that copies the body of an accepted response into the supplied stream with a 64
 * KiB buffer. It returns the first Last-Modified header's value, or null when the header is
 * absent. Status checking and body logging happen in BaseResponseHandler before the copy.
 */
package com.telteno.fspms.tools.host;

import com.telteno.common.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;

public class LastModifiedResponseHandler extends BaseResponseHandler<String> {

    private final OutputStream outputContent;

    public LastModifiedResponseHandler(Logger logger, OutputStream outputContent, boolean shortTextResponse) {
        super(logger, shortTextResponse);
        this.outputContent = outputContent;
    }

    @Override
    protected String getResult(HttpResponse response, HttpEntity entity) throws IOException {
        IOUtils.copyStream(entity.getContent(), outputContent, 64 * 1024);
        Header modifiedHeader = response.getFirstHeader(HttpHeaders.LAST_MODIFIED);
        return modifiedHeader != null ? modifiedHeader.getValue() : null;
    }
}
