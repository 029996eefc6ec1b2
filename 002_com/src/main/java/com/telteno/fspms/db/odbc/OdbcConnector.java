/*
 * Wraps an H2 server speaking the PostgreSQL protocol over the databases in a given base
 * directory. The constructor builds its arguments: the base directory and -ifExists always, then
 * -pgAllowOthers and -pgPort only when the matching system properties are set. It creates the
 * server but does not start it, so the caller controls start and stop.
 */
package com.telteno.fspms.db.odbc;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.Server;

public class OdbcConnector {
  public static final String
    ALLOW_OTHERS_PROPERTY = "odbcConnector.pgAllowOthers",
    PG_PORT_PROPERTY      = "odbcConnector.pgPort";

  private final Server pgServer;
  
  
  /**
   * @param baseDir base directory of the databases served by the PG server
   */
  public OdbcConnector(String baseDir) throws SQLException {
    AssertUtils.checkParamIsNotNull(baseDir);
    
    List<String> args = new ArrayList<String>();
    configureRequiredArgs(baseDir, args);
    configureAllowOthersIfNeeded(args);
    configurePgPortIfNeeded(args);
    
    // create PG server here, don't start it
    pgServer = createPgServer(args);
  }


  private void configureRequiredArgs(String baseDir, List<String> args) {
    args.add("-baseDir");
    args.add(baseDir);
    args.add("-ifExists"); // don't allow creating a new DB
  }
  
  private void configureAllowOthersIfNeeded(List<String> args) {
    // Only the value "true", in any letter case, enables connections from other hosts; an unset
    // property or any other value leaves the flag out.
    if ("true".equalsIgnoreCase(System.getProperty(ALLOW_OTHERS_PROPERTY))) {
      args.add("-pgAllowOthers");
    }
  }
  
  private void configurePgPortIfNeeded(List<String> args) {
    String pgPort = System.getProperty(PG_PORT_PROPERTY);
    // An unset or empty property leaves the port to H2's default; any other value is passed on
    // unchecked.
    if (!StringUtils.isNullOrEmpty(pgPort)) {
      args.add("-pgPort");
      args.add(pgPort);
    }
  }
  
  /**
   * Protected so a subclass can override it to supply a different server from the same argument
   * array.
   */
  protected Server createPgServer(List<String> args) throws SQLException {
    return Server.createPgServer(args.toArray(new String[args.size()]));
  }
  
  
  public void start() throws SQLException {
    pgServer.start();
  }
  
  public void stop() {
    pgServer.stop();
  }
}
