package com.telteno.fspms.domain;

import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * {@link RowCallbackHandler} for creating an output stream with tree of
 * changed domains and a list of deleted domain IDs at the end.
 * <b>IMPORTANT</b>: call {@link #finish()} after all rows are processed.
 */
public class DomainTreeChangesSerializer extends DomainTreeSerializer {
  /**
   * Written at the end as host ID and time pairs, ending with -1.
   */
  private final Map<Long, Long> lastConnectionTimeChanges;
  private boolean processingDeletedDomains = false;
  
  
  DomainTreeChangesSerializer(
      Map<Integer, String> idToOidMap,
      OutputStream out,
      Map<Long, Long> lastConnectionTimeChanges) {
    super(idToOidMap, out);
    this.lastConnectionTimeChanges = lastConnectionTimeChanges;
  }

  @Override
  public void processRow(ResultSet resultSet) throws SQLException {
    String nodePath = resultSet.getString(2);
    
    // Deleted rows must follow all new and changed rows; column 1 is then the only column read.
    if ("deleted".equals(nodePath)) {
      // Closes the tree once, on the first deleted row; later calls do nothing.
      finishProcessingNewAndChangedDomains();
      writeDeletedDomainId(resultSet);
    }
    else {
      super.processRow(resultSet);
    }
  }

  private void writeDeletedDomainId(ResultSet resultSet) throws SQLException {
    try {
      long domainId = resultSet.getLong(1);
      out.writeLong(domainId);
    }
    catch (IOException e) {
      throw new CheckedExceptionWrapper(e);
    }
  }
  
  /**
   * Stream order: domain tree, null, deleted IDs, -1, connection time pairs, -1, new host count.
   */
  void finish() {
    try {
      finishProcessingNewAndChangedDomains();
      out.writeLong(-1); // mark end of deleted domains list
      writeLastConnectionTimeChanges();
      writeNewHostCount();
      out.finish();
    }
    catch (IOException e) {
      throw new CheckedExceptionWrapper(e);
    }
  }

  private void finishProcessingNewAndChangedDomains() {
    try {
      if (!processingDeletedDomains) {
        if (currentDomain != null) {
          addCurrentDomain();
        }
        // The cast selects the Object overload so a null is written as the end marker.
        out.writeUnshared((Object)null); // mark end of domain tree
        processingDeletedDomains = true;
      }
    }
    catch (IOException e) {
      throw new CheckedExceptionWrapper(e);
    }
    
  }

  private void writeLastConnectionTimeChanges() {
    try {
      for (Map.Entry<Long, Long> entry : lastConnectionTimeChanges.entrySet()) {
        out.writeLong(entry.getKey());
        out.writeLong(entry.getValue());
      }
      out.writeLong(-1); // mark end of list
    }
    catch (IOException e) {
      throw new CheckedExceptionWrapper(e);
    }
  }
}
