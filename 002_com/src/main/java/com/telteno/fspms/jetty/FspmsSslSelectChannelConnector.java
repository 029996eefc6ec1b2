/*
 * The SSL variant of Jetty's non-blocking connector: negative response buffer sizes are ignored,
 * and a send buffer size, when set, is applied to each configured socket.
 */
package com.telteno.fspms.jetty;

import java.io.IOException;
import java.net.Socket;

import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;

public class FspmsSslSelectChannelConnector
    extends SslSelectChannelConnector
{
    /**
     * -1 leaves the platform default in place.
     */
    private int socketSendBufferSize = -1;

    public void setSocketSendBufferSize(int size)
    {
        socketSendBufferSize = size;
    }

    @Override
    public void setResponseBufferSize(int size)
    {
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
