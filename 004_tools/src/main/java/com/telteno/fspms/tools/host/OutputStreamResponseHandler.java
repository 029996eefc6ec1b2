/*
 * Response handler that copies the body into the given stream with a 64 KiB buffer and returns
 * that same stream. Callers such as FspmsHostClient.execute therefore get back the ByteArray or
 * other stream they passed in.
 */
package com.telteno.fspms.tools.host;

import com.telteno.common.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;

final class OutputStreamResponseHandler<T extends OutputStream> extends BaseResponseHandler<T> {

    private final T outputContent;

    OutputStreamResponseHandler(Logger logger, T outputContent, boolean shortTextResponse) {
        super(logger, shortTextResponse);
        this.outputContent = outputContent;
    }

    @Override
    protected T getResult(HttpResponse response, HttpEntity entity) throws IOException {
        IOUtils.copyStream(entity.getContent(), outputContent, 64 * 1024);
        return outputContent;
    }
}
