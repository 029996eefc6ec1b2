/*
 * Writes every domain built from the rows to an FObjectOutputStream, each followed by its parent's
 * ID, with -1 marking a top domain. A domain's parent ID is read from its node path when the
 * domain starts, and both are written when the domain closes. finish must be called after the last
 * row to write the open domain, a null end marker and the new-host count.
 */
package com.telteno.fspms.domain;

import com.telteno.common.io.FObjectOutputStream;
import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * {@link RowCallbackHandler} for creating an output stream with tree of
 * all existing domains.
 */
class DomainTreeSerializer extends DomainBuilder {
  protected final FObjectOutputStream out;
  private Long revision = null;
  private int newHostCount;
  private long currentDomainParentDomainId;
  
  
  DomainTreeSerializer(Map<Integer, String> idToOidMap, OutputStream out) {
    super(idToOidMap);
    try {
      this.out = new FObjectOutputStream(out);
    }
    catch (IOException e) {
      throw new CheckedExceptionWrapper(e);
    }
  }

  public Long getRevision() {
    return revision;
  }
  
  /**
   * Must be set before finish, which writes the count; if it is never set, 0 is written.
   */
  public void setNewHostCount(int newHostCount) {
    this.newHostCount = newHostCount;
  }
  
  protected void processNodePath(String nodePath) {
    // example: /6/1/2 (means domain was in top domain = 6,
    // in subdomain = 1, itself has ID 2)
    String[] domainIdStrings = nodePath.split("/");
    if (domainIdStrings.length >= 2) {
      currentDomainParentDomainId = Long.parseLong(
        domainIdStrings[domainIdStrings.length - 2]);
    }
    else {
      currentDomainParentDomainId = -1; // means top domain
    }
  }
  
  @Override
  protected void addCurrentDomain() {
    try {
      // Writing the parent ID after each domain lets the tree's shape travel as flat records.
      out.writeUnshared(currentDomain);
      out.writeLong(currentDomainParentDomainId);
    }
    catch (IOException e) {
      throw new CheckedExceptionWrapper(e);
    }
  }
  
  void finish() {
    try {
      addCurrentDomain();
      out.writeUnshared((Object)null); // mark end of domain tree
      writeNewHostCount();
      out.finish();
    }
    catch (IOException e) {
      throw new CheckedExceptionWrapper(e);
    }
  }

  protected void writeNewHostCount() throws IOException {
    out.writeInt(newHostCount);
  }
}
