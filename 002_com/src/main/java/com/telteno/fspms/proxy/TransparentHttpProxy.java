/*
 * Forwards each servlet request to one configured server host and port, then streams that server's
 * answer back to the client. handleRequest runs a fixed sequence: reject CONNECT, build the target
 * URL, open and configure an HttpURLConnection, copy request headers, send any body, copy status
 * and headers back, copy the body back, and optionally disconnect. Hop-by-hop headers in
 * notPassedHeaders are dropped in both directions. The shared state is the target host, the target
 * port and the reuse flag, set through the setters before requests arrive.
 */
package com.telteno.fspms.proxy;

import com.telteno.common.io.ClosingUtils;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.HttpRequestHandler;

public class TransparentHttpProxy implements HttpRequestHandler {
    /**
     * Hop-by-hop header names, kept lower-cased because every lookup uses a lower-cased name;
     * matching headers are neither forwarded to the server nor copied back to the client.
     */
    private static final Set< String > notPassedHeaders = new HashSet< String >( Arrays.asList (
              "proxy-connection"
            , "connection"
            , "keep-alive"
            , "transfer-encoding"
            , "te"
            , "trailer"
            , "proxy-authorization"
            , "proxy-authenticate"
            , "upgrade"
    ));

    private static final Logger logger = LoggerFactory.getLogger( ClassUtils.thisClass() );

    /**
     * Host and port of every forwarded request; the scheme is not configured but taken from each
     * incoming request.
     */
    private String serverName;
    public String getServerName() { return serverName; }
    public void setServerName( String serverName ) { this.serverName = serverName; }

    private int serverPort;
    public int getServerPort() { return serverPort; }
    public void setServerPort( int serverPort ) { this.serverPort = serverPort; }

    /**
     * When false, each connection is disconnected after its response body is copied; when true,
     * the default, the JDK may keep the socket for later requests.
     */
    private boolean allowConnectionReuse = true;
    public boolean isAllowConnectionReuse() { return allowConnectionReuse; }
    public void setAllowConnectionReuse( boolean allowConnectionReuse ) { this.allowConnectionReuse = allowConnectionReuse; }


    /**
     * Response status and headers must be set before the body is written, and copyResponseHeaders
     * reads the status through getResponseCode, which completes the exchange; the step order below
     * therefore matters. Only ConnectException becomes a 502; other IOExceptions and the
     * IllegalStateException from sendRequest reach the container.
     */
    public void handleRequest( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        try {
            checkIfMethodIsSupported( request );
            URL url = createServerUrl( request );

            HttpURLConnection connection = createConnection( request, url );
            copyRequestHeaders( request, connection );
            sendRequest( request, connection );

            copyResponseHeaders( response, connection );
            sendResponse( response, connection );

            disconnectIfNeeded( connection );
        } catch (ConnectException ex) {
            response.sendError( HttpServletResponse.SC_BAD_GATEWAY, "Proxy Error" );
        }
    }


    private void checkIfMethodIsSupported( HttpServletRequest request ) throws ServletException {
        String method = request.getMethod();
        if ( logger.isDebugEnabled() ) {
            logger.debug( "method: {}", method );
        }

        // The method is compared case-insensitively. A CONNECT tunnel cannot be carried by this
        // request/response copy, so it is rejected before any connection is opened.
        if ( "CONNECT".equalsIgnoreCase( method ) )
            throw new ServletException( "CONNECT method not supported" );
    }

    private URL createServerUrl( HttpServletRequest request ) throws MalformedURLException {
        String uri = (String) request.getAttribute( "requestedPath" );
        if ( uri == null )
            uri = request.getPathInfo();
        if ( uri == null )
            uri = "";

        if ( request.getQueryString() != null )
            uri += "?" + request.getQueryString();

        URL url = new URL(
                request.getScheme()     // protocol
                , getServerName()
                , getServerPort()
                , uri );

        if ( logger.isInfoEnabled() )
            logger.info( "proxy -> server URL = {}", url );

        return url;
    }

    private HttpURLConnection createConnection( HttpServletRequest request, URL url ) throws IOException {
        // openConnection does not connect yet, so the settings below still take effect.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setAllowUserInteraction( false );
        // HttpURLConnection throws ProtocolException, an IOException, for methods it does not
        // know, such as PATCH, and that exception propagates from handleRequest.
        connection.setRequestMethod( request.getMethod() );
        // Redirects are not followed, so a 3xx status and its Location header reach the client
        // unchanged.
        connection.setInstanceFollowRedirects( false );
        return connection;
    }

    private void copyRequestHeaders( HttpServletRequest request, HttpURLConnection connection ) {
        // keep-alive and close are connection options, not header names, so they are discarded.
        // Any remaining value is treated as a list of further headers to strip; for example,
        // Connection: Foo drops the Foo header, while Connection: close drops nothing extra.
        String connectionHeaderValue = request.getHeader( "Connection" );
        if ( connectionHeaderValue != null ) {
            connectionHeaderValue = StringUtils.toLowerCase( connectionHeaderValue );
            if ( connectionHeaderValue.equals( "keep-alive" ) || connectionHeaderValue.equals( "close" ) )
                connectionHeaderValue = null;
        }

        boolean xForwardedFor = false;
        for ( Enumeration headerNames = request.getHeaderNames(); headerNames.hasMoreElements(); ) {
            String headerName = (String) headerNames.nextElement();
            String headerNameLowerCased = StringUtils.toLowerCase( headerName );

            // The Connection test is a substring check against the whole lower-cased Connection
            // value, not a per-token comparison.
            if ( notPassedHeaders.contains( headerNameLowerCased )
                    || ( connectionHeaderValue != null && connectionHeaderValue.contains( headerNameLowerCased ) ) )
                continue;

            // Each value is added separately, so a header repeated in the request is also sent
            // repeatedly.
            for ( Enumeration values = request.getHeaders( headerName ); values.hasMoreElements(); ) {
                String val = (String) values.nextElement();
                if ( val != null ) {
                    connection.addRequestProperty( headerName, val );
                    if ( logger.isDebugEnabled() )
                        logger.debug( "[server <- client] {}: {}", headerName, val );
                    // The flag becomes true if any forwarded value belongs to X-Forwarded-For,
                    // compared case-insensitively.
                    xForwardedFor |= "X-Forwarded-For".equalsIgnoreCase( headerName );
                }
            }
        }

        // Keep an existing X-Forwarded-For header; otherwise report the client's address
        if ( !xForwardedFor )
            connection.addRequestProperty( "X-Forwarded-For", request.getRemoteAddr() );

        // setUseCaches(false) keeps any installed ResponseCache out of this request when the
        // client asks for no-cache or no-store.
        String cacheControl = request.getHeader( "Cache-Control" );
        if ( cacheControl != null && ( cacheControl.contains( "no-cache" ) || cacheControl.contains( "no-store" ) ) )
            connection.setUseCaches( false );
    }

    /**
     * Failures before the body is forwarded are only logged; the following getResponseCode call
     * then surfaces the error. A failure while forwarding the body aborts the request.
     */
    private void sendRequest( HttpServletRequest request, HttpURLConnection connection ) {
        InputStream requestIn = null;
        OutputStream proxyOut = null;

        try {
            connection.setDoInput( true );

            requestIn = request.getInputStream();
            // setDoOutput has to come before getOutputStream, which also opens the connection. In
            // that case the later connect() call is ignored.
            if ( requestHasContent( request ) ) {
                connection.setDoOutput( true );
                proxyOut = connection.getOutputStream();
                IOUtils.copyStream( requestIn, proxyOut, 8192 );
                proxyOut.close();
            }
            requestIn.close();

            connection.connect();
        } catch (Exception ex) {
            if ( logger.isErrorEnabled() )
                logger.error( "Exception while sending request to the server", ex );
            if ( proxyOut != null ) {
                connection.disconnect();
                throw new IllegalStateException( "Request body could not be forwarded to the server", ex );
            }
        } finally {
            // These close the streams that an exception left open; closing a stream that is
            // already closed has no effect.
            ClosingUtils.closeQuietly( proxyOut );
            ClosingUtils.closeQuietly( requestIn );
        }
    }

    private boolean requestHasContent( HttpServletRequest request ) {
        // getContentLength returns -1 when the length is unknown, for example with chunked
        // transfer. Both that and 0 yield false, so no body is forwarded in those cases.
        if ( request.getContentLength() > 0 ) {
            if ( logger.isDebugEnabled() ) {
                logger.debug( "content-type: {}", request.getHeader( "Content-Type" ) );
                logger.debug( "content-length: {}", request.getHeader( "Content-Length" ) );
            }
            return true;
        }
        return false;
    }

    private void copyResponseHeaders( HttpServletResponse response, HttpURLConnection connection ) throws IOException {
        // getResponseCode finishes sending the request if needed and reads the status line;
        // connection failures surface here as IOExceptions.
        final int code = connection.getResponseCode();
        response.setStatus( code, connection.getResponseMessage() );

        if ( logger.isInfoEnabled() )
            logger.info( "response code: {}", IntegerUtils.asInteger( code ) );

        response.setHeader( "Date", null );
        response.setHeader( "Server", null );

        // HttpURLConnection reports the status line at index 0 as a null key with a non-null
        // value. That entry is skipped by the null-key test below, and the loop stops at the first
        // index where both key and value are null.
        for ( int h = 0; ; ++h ) {
            String hdr = connection.getHeaderFieldKey( h );
            String val = connection.getHeaderField( h );
            if ( ( hdr == null && val == null ) )
                break;

            String lhdr = hdr != null ? StringUtils.toLowerCase( hdr ) : null;
            // Headers the server sends several times, such as Set-Cookie, are each added with
            // addHeader, so all of their values are kept.
            if ( hdr != null && val != null && !notPassedHeaders.contains( lhdr ) )
                response.addHeader( hdr, val );

            if ( logger.isDebugEnabled() )
                logger.debug( "[server -> client] {}: {}", hdr, val );
        }
    }

    private void sendResponse( HttpServletResponse response, HttpURLConnection connection ) throws IOException {
        InputStream proxyIn = null;
        ServletOutputStream responseOut = null;
        try {
            // Pass the response data back to the client
            proxyIn = connection.getErrorStream();
            if ( proxyIn == null )
                try {
                    proxyIn = connection.getInputStream();
                } catch (Exception ex) {
                    if ( logger.isErrorEnabled() )
                        logger.error( "Exception on obtaining the response stream", ex );
                    proxyIn = connection.getErrorStream();
                }

            responseOut = response.getOutputStream();
            // With no stream at all the client gets an empty body, since status and headers were
            // already set.
            if ( proxyIn != null ) {
                IOUtils.copyStream( proxyIn, responseOut, 8192 );
                proxyIn.close();
            }

            responseOut.flush();
            responseOut.close();
        } finally {
            ClosingUtils.closeQuietly( proxyIn );
            ClosingUtils.closeQuietly( responseOut );
        }
    }

    /**
     * Runs only after the response body has been fully copied, so disconnecting cannot cut off
     * data the client still needs.
     */
    private void disconnectIfNeeded( HttpURLConnection connection ) {
        if ( !this.allowConnectionReuse ) {
            connection.disconnect();
            if ( logger.isInfoEnabled() )
                logger.info( "Connection reuse is disabled, disconnecting..." );
        }
    }


}
