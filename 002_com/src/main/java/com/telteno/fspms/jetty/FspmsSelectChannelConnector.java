/*
 * A non-blocking Jetty connector that ignores negative response buffer sizes and can set a send
 * buffer size on each socket it configures.
 */
package com.telteno.fspms.jetty;

import java.io.IOException;
import java.net.Socket;

import org.eclipse.jetty.server.nio.SelectChannelConnector;

/**
 * SelectChannelConnector with configurable buffer sizes.
 */
public class FspmsSelectChannelConnector
    extends SelectChannelConnector
{
    /**
     * -1 means unset, so configure keeps the platform's send buffer size.
     */
    private int socketSendBufferSize = -1;

    public void setSocketSendBufferSize(int size)
    {
        socketSendBufferSize = size;
    }

    @Override
    public void setResponseBufferSize(int size)
    {
        // A negative size keeps the inherited default.
        if (size >= 0) {
            super.setResponseBufferSize(size);
        }
    }

    @Override
    protected void configure(Socket socket)
        throws IOException
    {
        super.configure(socket);

        if (socketSendBufferSize >= 0) {
            socket.setSendBufferSize(socketSendBufferSize);
        }
    }
}
