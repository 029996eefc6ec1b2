package com.telteno.fspms.jetty;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 * A {@link org.eclipse.jetty.server.Handler} wrapper that allows to deliver requests received on a single
 * {@link org.eclipse.jetty.server.Connector} only.
 *
 */
public class SingleConnectorHandler
        extends HandlerWrapper
{
    /**
     * Compared with the connector's name, so the connector must have that name set.
     */
    private final String connectorName;

    public SingleConnectorHandler(String connectorName, Handler handler)
    {
        // Both arguments are required; null is rejected at construction rather than on the first
        // request.
        if (connectorName == null || handler == null) {
            throw new NullPointerException();
        }
        this.connectorName = connectorName;
        setHandler(handler);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // pass on only requests received on the named connector
        if (connectorName.equals(HttpConnection.getCurrentConnection().getConnector().getName())) {
            // Requests from any other connector fall through unhandled, leaving them to later
            // handlers or a default response.
            super.handle(target, baseRequest, request, response);
        }
    }
}
