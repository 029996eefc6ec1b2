/*
 * Turns a stream of joined rows, one or more per domain, into Domain objects as a Spring
 * RowCallbackHandler. Rows for one domain must arrive next to each other, because a change of ID
 * in column 1 closes the open domain through addCurrentDomain and starts a new one. Subclasses
 * decide what happens to each finished domain and to its node path. The last domain is still open
 * after the final row, so each subclass must add it itself.
 */
package com.telteno.fspms.domain;

import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.Host;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

abstract class DomainBuilder implements RowCallbackHandler {
  private final Map<Integer, String> idToOidMap;
  protected Domain currentDomain = null;
  
  
  protected DomainBuilder(Map<Integer, String> idToOidMap) {
    this.idToOidMap = idToOidMap;
  }

  @Override
  public void processRow(ResultSet resultSet) throws SQLException {
    long domainId = resultSet.getLong(1);
    String nodePath = resultSet.getString(2);
    String name = resultSet.getString(3);
    String comment = resultSet.getString(4);
    String hostIdentity = resultSet.getString(5);
    Long lastConnectionTime = (Long)resultSet.getObject(6); // may be null
    String policyCounter = resultSet.getString(7);
    boolean fullStatus = resultSet.getBoolean(8);
    Integer oidId = (Integer)resultSet.getObject(9); // may be null
    String value = resultSet.getString(10);
    
    // With rows whose IDs are 5, 5, 7, domain 5 is built from two rows and handed on when the row
    // for 7 arrives.
    if (currentDomain == null || currentDomain.getId() != domainId) {
      // new domain started
      if (currentDomain != null) {
        addCurrentDomain();
      }
      
      // A non-null host identity makes a Host with connection details; otherwise a CompositeDomain
      // is made and columns 6 to 8 are ignored.
      if (hostIdentity != null) {
        currentDomain = new Host(); // it's a host
        currentDomain.setHostIdentity(hostIdentity);
        currentDomain.setLastConnectionTime(lastConnectionTime);
        currentDomain.setPolicyCounter(policyCounter);
        currentDomain.setFullStatus(fullStatus);
      } else {
        currentDomain = new CompositeDomain(); // it's a domain
      }
      currentDomain.initId(domainId);
      currentDomain.setName(name);
      currentDomain.setComment(comment);
      processNodePath(nodePath);
    }
    
    // Every row with a status OID, including a domain's first row, adds one status entry, with the
    // OID number mapped to its string through the shared map.
    if (oidId != null) {
      String oid = idToOidMap.get(oidId);
      currentDomain.setStatusInfo(oid, value);
    }
  }

  protected void processNodePath(String nodePath) {
    // does nothing by default
  }

  protected abstract void addCurrentDomain();
}
