/*
 * Serves the H2 web console through a Spring request handler, using H2's WebServer for session
 * storage, file lookup and page templating. Each request has its leading slash stripped, its
 * request attributes and parameters merged into one property set, and its session looked up by the
 * jsessionid entry. A request for an .html, .do or .jsp file that has no session gets a new
 * session and a redirect to frame.jsp carrying the new session id. The new session's connection is
 * opened with the JDBC URL and credentials of the Hikari pool behind the injected data source.
 * Otherwise WebApp processes the request, and the resulting file is written back, with .jsp pages
 * filled in from the session's map.
 */
package org.h2.server.web;

import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.h2.util.StringUtils;
import org.springframework.web.HttpRequestHandler;

public class FspmsDatabaseConsole implements HttpRequestHandler {

    private final WebServer webServer;
    private final DataSource dataSource;

    public FspmsDatabaseConsole(final DataSource dataSource) {
        this.webServer = new WebServer();
        this.webServer.setAllowChunked(false);
        this.dataSource = dataSource;
    }

    @Override
    public void handleRequest(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {

        request.setCharacterEncoding("utf-8");
        String file = request.getPathInfo();
        if (file == null) {
            // A null path info means the mapping root itself was hit. Redirecting to the same URI
            // plus a slash makes the next request arrive with an empty file name, which needs no
            // session.
            response.sendRedirect(request.getRequestURI() + "/");
            return;
        } else if (file.startsWith("/")) {
            file = file.substring(1);
        }
        final Properties attributes = new Properties();
        getAttributes(request, attributes);
        WebSession webSession = getSessionIfExists(attributes);
        // Other files, such as images or scripts, are served without a session, so static
        // resources still load.
        if (webSession == null && needsSessionToHandleRequest(file)) {
            // create H2 web session from H2 management dataSource
            webSession = createWebSession();
            response.sendRedirect("frame.jsp?jsessionid=" + webSession.get("sessionId"));
            return;
        }
        final WebApp webApp = new WebApp(webServer);
        webApp.setSession(webSession, attributes);
        final String ifModifiedSince = request.getHeader("if-modified-since");
        // processRequest may return a different file name from the one requested. The
        // If-Modified-Since header is read before this call.
        file = webApp.processRequest(file, request.getRemoteAddr());
        // Cacheable files are treated as unchanged since the server started. A client that sends
        // back the start time it received as Last-Modified gets a 304 with no body.
        if (webApp.getCache() && webServer.getStartDateTime().equals(ifModifiedSince)) {
            response.setStatus(304);
            return;
        }
        byte[] bytes = webServer.getFile(file);
        if (bytes == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            // A short text body naming the missing file is still written after the 404 status.
            bytes = StringUtils.utf8Encode("File not found: " + file);
        } else {
            // Only .jsp files are run through the page parser, and only when a session exists,
            // since the parser fills values from the session map.
            if (webSession != null && file.endsWith(".jsp")) {
                String page = StringUtils.utf8Decode(bytes);
                page = PageParser.parse(page, webSession.map);
                bytes = StringUtils.utf8Encode(page);
            }
            response.setContentType(webApp.getMimeType());
            if (!webApp.getCache()) {
                response.setHeader("Cache-Control", "no-cache");
            } else {
                response.setHeader("Cache-Control", "max-age=10");
                response.setHeader("Last-Modified", webServer.getStartDateTime());
            }
        }
        if (bytes != null) {
            final ServletOutputStream out = response.getOutputStream();
            out.write(bytes);
        }

    }

    private boolean needsSessionToHandleRequest(final String file) {
        return !StringUtils.isNullOrEmpty(file)
            && (file.endsWith(".html") || file.endsWith(".do") || file.endsWith(".jsp"));
    }

    /**
     * Gets the session named by the jsessionid attribute of the incoming request, if any.
     * Session creation and redirection is dispatched from {@link #handleRequest}.
     * @param attributes the request attributes and parameters
     * @return session for incoming request, or null if there is none
     */
    private WebSession getSessionIfExists(final Properties attributes) {
        final String sessionId = attributes.getProperty("jsessionid");
        if (sessionId != null) {
            // An unknown id yields whatever the server returns for it, which handleRequest treats
            // as no session when it is null.
            return webServer.getSession(sessionId);
        }
        return null;
    }

    private WebSession createWebSession() throws ServletException {
        try {
            final WebSession webSession = webServer.createNewSession("local");
            // the session owns its own connection to the pool's database and closes it at logout
            final HikariDataSource pool = dataSource.unwrap(HikariDataSource.class);
            final Connection connection = DriverManager.getConnection(pool.getJdbcUrl(), pool.getUsername(), pool.getPassword());
            webSession.setConnection(connection);
            webSession.put("url", connection.getMetaData().getURL());
            return webSession;
        } catch (final SQLException ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * Attributes are copied first and parameters second, so a parameter overwrites an attribute
     * with the same name.
     */
    private void getAttributes(final HttpServletRequest req, final Properties attributes) {
        Enumeration<?> en = req.getAttributeNames();
        while (en.hasMoreElements()) {
            final String name = en.nextElement().toString();
            final String value = req.getAttribute(name).toString();
            attributes.put(name, value);
        }
        en = req.getParameterNames();
        while (en.hasMoreElements()) {
            final String name = en.nextElement().toString();
            final String value = req.getParameter(name);
            attributes.put(name, value);
        }
    }

}
