/*
 * Serves the H2 web console through a Spring request handler, open only to users with H2 rights.
 * Each request's attributes and parameters are merged into one Properties object, and the
 * jsessionid among them selects a console session. When a page needs a session and none is found,
 * one is created and the browser is redirected to it. A new WebApp over the shared WebServer then
 * maps the path to a file, and that file is returned, with .jsp pages filled from the session map.
 */
package org.h2.server.web;

import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.auth.AuthUtils;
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

import org.springframework.web.HttpRequestHandler;

public class FspmsDatabaseConsole implements HttpRequestHandler {

    /**
     * Shared by all requests, so sessions and resource files outlive any single WebApp.
     */
    private final WebServer webServer = new WebServer();

    private final DataSource dataSource;

    public FspmsDatabaseConsole(DataSource dataSource) {
        webServer.setAllowChunked(false);
        this.dataSource = dataSource;
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!AuthUtils.authenticatedUserHasH2Rights()) {
            response.sendRedirect("/");
            return;
        }

        request.setCharacterEncoding("utf-8");
        // Path info is null when the request stops at the handler's mapping, so the redirect adds
        // a trailing slash and relative links such as frame.jsp then resolve beneath the console.
        String file = request.getPathInfo();
        if (file == null) {
            response.sendRedirect(request.getRequestURI() + "/");
            return;
        }
        if (file.startsWith("/")) {
            file = file.substring(1);
        }
        Properties attributes = new Properties();
        getAttributes(request, attributes);
        WebSession webSession = getSessionIfExists(attributes);
        // The empty path and files such as stylesheets or images go on without a session.
        if (webSession == null && needsSessionToHandleRequest(file)) {
            webSession = createWebSession();
            // The new id travels in the query string, so the next request finds it through
            // getAttributes.
            response.sendRedirect("frame.jsp?jsessionid=" + webSession.get("sessionId"));
            return;
        }
        WebApp webApp = new WebApp(webServer);
        webApp.setSession(webSession, attributes);
        String ifModifiedSince = request.getHeader("if-modified-since");
        // The returned name may differ from the requested one, and it is the one looked up below.
        file = webApp.processRequest(file, request.getRemoteAddr());
        // The match is exact against the value sent as Last-Modified below, so a missing header
        // (null) or any other date falls through to a full response.
        if (webApp.getCache() && webServer.getStartDateTime().equals(ifModifiedSince)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        byte[] bytes = webServer.getFile(file);
        if (bytes == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            // After sendError the message is still written as the body by the code below.
            bytes = StringUtils.getUtf8Bytes("File not found: " + file);
        } else {
            // PageParser reads its values from the session map, so without a session the page goes
            // out unparsed.
            if (webSession != null && file.endsWith(".jsp")) {
                String page = StringUtils.getUtf8String(bytes);
                page = PageParser.parse(page, webSession.map);
                bytes = StringUtils.getUtf8Bytes(page);
            }
            response.setContentType(webApp.getMimeType());
            if (!webApp.getCache()) {
                response.setHeader("Cache-Control", "no-cache");
            } else {
                response.setHeader("Cache-Control", "max-age=10");
                response.setHeader("Last-Modified", webServer.getStartDateTime());
            }
        }
        ServletOutputStream out = response.getOutputStream();
        out.write(bytes);
    }

    private boolean needsSessionToHandleRequest(String file) {
        // For example "login.jsp" and "query.do" need a session, while "stylesheet.css" and "" do
        // not.
        return !org.h2.util.StringUtils.isNullOrEmpty(file) &&
                (file.endsWith(".html") || file.endsWith(".do") || file.endsWith(".jsp"));
    }

    private WebSession getSessionIfExists(Properties attributes) {
        String sessionId = attributes.getProperty("jsessionid");
        if (sessionId != null) {
            return webServer.getSession(sessionId);
        }
        return null;
    }

    private WebSession createWebSession() throws ServletException {
        // Creates a console session bound to its own H2 connection to the pool's database, as the console casts to
        // it; the session owns it and closes it at logout, so it borrows no connection from the pool.
        try {
            WebSession webSession = webServer.createNewSession("local");
            HikariDataSource pool = dataSource.unwrap(HikariDataSource.class);
            Connection connection = DriverManager.getConnection(pool.getJdbcUrl(), pool.getUsername(), pool.getPassword());
            webSession.setConnection(connection);
            webSession.put("url", connection.getMetaData().getURL());
            return webSession;
        } catch (SQLException ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * Parameters are copied after attributes, so a parameter replaces an attribute of the same
     * name.
     */
    private void getAttributes(HttpServletRequest request, Properties attributes) {
        String name, value;
        Enumeration<?> en = request.getAttributeNames();
        while (en.hasMoreElements()) {
            name = en.nextElement().toString();
            value = request.getAttribute(name).toString();
            attributes.put(name, value);
        }
        en = request.getParameterNames();
        while (en.hasMoreElements()) {
            name = en.nextElement().toString();
            value = request.getParameter(name);
            attributes.put(name, value);
        }
    }
}
