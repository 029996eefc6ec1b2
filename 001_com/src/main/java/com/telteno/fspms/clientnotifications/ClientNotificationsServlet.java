/*
 * Serves a WebSocket endpoint where each host, named by the last URL path segment, holds an open
 * connection to receive policy-outdated notices. Sockets are created only for identities found in
 * domain_tree. Each is registered per identity on connect, which updates the online-hosts registry
 * and last connection time, and drops out on close. When policies change, the servlet, registered
 * as a listener in configure, pushes a JSON event to every listed host that has a socket. The
 * endpoint stays off unless the clientNotificationsEnabled system property is true.
 */
package com.telteno.fspms.clientnotifications;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.spring.security.SecurityContextUtils;
import com.telteno.fspms.api.policy.HostPoliciesModifiedEvenListener;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.HostConnectionInfoRepository;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeRequest;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ClientNotificationsServlet extends WebSocketServlet implements HostPoliciesModifiedEvenListener {

  private static final long serialVersionUID = -5647167183036454067L;
  private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

  private final boolean isClientNotificationsProtocolEnabled;
  private final long idleConnectionTimeoutSec;

  /**
   * Holds the current socket per lowercase host identity; it is written by socket callbacks and
   * read by policiesModified, hence a concurrent map.
   */
  private final Map<String, ClientNotificationsWebSocket> hostIdentityToSocket = new ConcurrentHashMap<>();

  /**
   * These Spring beans are filled by initBeans when configure runs.
   */
  private Policies policies;
  private OnlineHostsRegistry onlineHostsRegistry;
  private HostConnectionInfoRepository hostConnectionInfoRepository;
  private DbOperations dbOperations;
  private TimeSource timeSource;

  public ClientNotificationsServlet() {
    isClientNotificationsProtocolEnabled = Boolean.parseBoolean(System.getProperty("clientNotificationsEnabled", "false"));
    idleConnectionTimeoutSec = getLongProperty("clientNotificationsIdleConnectionTimeout", TimeUnit.MINUTES.toSeconds(30));
  }

  /**
   * A missing property gives def; a present value is parsed with def handed to parseLongIfValid as
   * its fallback.
   */
  private long getLongProperty(String propertyName, long def) {
    return Optional.ofNullable(System.getProperty(propertyName))
        .map(value -> LongUtils.parseLongIfValid(value, def))
        .orElse(def);
  }

  /**
   * When disabled, the parent init and with it the WebSocket factory setup are skipped.
   */
  @Override
  public void init() throws ServletException {
    if (isClientNotificationsProtocolEnabled) {
      super.init();
    }
  }

  @Override
  public void configure(WebSocketServletFactory webSocketServletFactory) {
    initBeans();

    // Registers under the FSPMS system identity; from then on policiesModified receives change
    // events.
    SecurityContextUtils.runAs(AuthUtils.FSPMS_USER, () -> policies.addHostPoliciesModifiedListener(this));

    webSocketServletFactory.setCreator(this::createWebSocket);
    // Converts seconds to milliseconds, so the default of 30 minutes (1800 s) becomes 1,800,000
    // ms.
    webSocketServletFactory.getPolicy().setIdleTimeout(idleConnectionTimeoutSec * 1000);
  }

  private void initBeans() {
    final WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());

    policies = context.getBean(Policies.class);
    onlineHostsRegistry = context.getBean(OnlineHostsRegistry.class);
    hostConnectionInfoRepository = context.getBean(HostConnectionInfoRepository.class);
    dbOperations = context.getBean(DbOperations.class);
    timeSource = context.getBean(TimeSource.class);
  }

  /**
   * Unknown identities yield null instead of a socket; known ones carry their domain_tree id as
   * the host id.
   */
  private Object createWebSocket(ServletUpgradeRequest servletUpgradeRequest, ServletUpgradeResponse servletUpgradeResponse) {
    String hostIdentity = extractHostIdentityFromRequest(servletUpgradeRequest);
    Long hostId = queryDomainIdByIdentity(hostIdentity);

    if (hostId != -1) {
      return new ClientNotificationsWebSocket(hostIdentity, hostId);
    } else {
      return null;
    }
  }

  /**
   * Takes the text after the last slash, lowercased: a path like /notifications/ABC12 gives abc12,
   * and a trailing slash gives an empty identity.
   */
  private String extractHostIdentityFromRequest(UpgradeRequest upgradeRequest) {
    final String url = upgradeRequest.getRequestURI().getPath();
    return StringUtils.toLowerCase(url.substring(url.lastIndexOf('/') + 1));
  }

  private Long queryDomainIdByIdentity(String hostIdentity) {
    try {
      return dbOperations.queryForObject(
          "SELECT id FROM domain_tree WHERE host_identity = ?",
          Long.class,
          hostIdentity
      );
    } catch (EmptyResultDataAccessException e) {
      return -1L;
    }
  }

  @Override
  public void destroy() {
    if (isClientNotificationsProtocolEnabled) {
      super.destroy();
    }
  }

  /**
   * A disabled endpoint answers every HTTP request with 404.
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    if (isClientNotificationsProtocolEnabled) {
      super.service(req, res);
    } else {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  @Override
  public void policiesModified(Map<String, String> hostIdentityToCounter) {
    for (Map.Entry<String, String> entry : hostIdentityToCounter.entrySet()) {
      ClientNotificationsWebSocket socket = hostIdentityToSocket.get(entry.getKey());

      if (socket != null) {
        notifyHost(socket, entry.getValue());
      }
    }
  }

  /**
   * A send failure is only logged, so the loop in policiesModified goes on to the remaining hosts.
   */
  private void notifyHost(ClientNotificationsWebSocket socket, String policyCounter) {
    try {
      String message = String.format("{\"event\": \"POLICIES_OUTDATED\", \"policyCounter\": \"%s\"}", policyCounter);
      socket.getRemote().sendString(message);
    } catch (IOException ex) {
      logger.warn("Error on notifying client");
    }
  }

  private final class ClientNotificationsWebSocket extends WebSocketAdapter {
    private final String hostIdentity;
    private final Long hostId;

    ClientNotificationsWebSocket(String hostIdentity, Long hostId) {
      this.hostIdentity = hostIdentity;
      this.hostId = hostId;
    }

    @Override
    public void onWebSocketConnect(Session session) {
      super.onWebSocketConnect(session);

      // Replaces any earlier socket of the same identity, so notifications go to the newest
      // connection.
      hostIdentityToSocket.put(hostIdentity, this);

      hostConnectionInfoRepository.updateLastConnectionTimes(new LastConnectionTimeUpdate(hostId, timeSource.getTime()));
      onlineHostsRegistry.setOnlineStatus(hostId);
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
      super.onWebSocketClose(statusCode, reason);

      // The two-argument remove succeeds only if this socket is still the mapped one. When a host
      // reconnects before its old socket closes, the late close of the old socket leaves the host
      // online.
      if (hostIdentityToSocket.remove(hostIdentity, this)) {
        onlineHostsRegistry.setOfflineStatus(hostId);
      }
    }

    @Override
    public void onWebSocketError(Throwable cause) {
      // Errors are only logged; the socket stays in the map unless onWebSocketClose removes it.
      logger.error("WebSocket error", cause);
    }
  }

}
