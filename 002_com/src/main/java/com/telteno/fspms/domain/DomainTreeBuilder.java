package com.telteno.fspms.domain;

import com.telteno.common.lang.AssertUtils;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;

import java.util.Map;

/**
 * {@link RowCallbackHandler} creating a domain tree.
 */
final class DomainTreeBuilder extends DomainBuilder {
  private Domain rootDomain = null;
  private Domain currentParentDomain = null;
  /**
   * -1 means top domain; it is left at its old value when a top-level path follows, so it is not
   * reset per domain.
   */
  private long currentDomainParentDomainId = -1;
  
  
  DomainTreeBuilder(Map<Integer, String> idToOidMap) {
    super(idToOidMap);
  }
  
  protected void processNodePath(String nodePath) {
    // example: /6/1/2 (means domain was in top domain = 6,
    // in subdomain = 1, itself has ID 2)
    String[] domainIdStrings = nodePath.split("/");
    // A path like "/2" splits into ["", "2"], length 2, so its parent part is the empty string.
    if (domainIdStrings.length >= 2) {
      currentDomainParentDomainId = Long.parseLong(
        domainIdStrings[domainIdStrings.length - 2]);
    }
    // otherwise it's a top domain
  }
  
  @Override
  protected void addCurrentDomain() {
    correctCurrentParentIfNeeded();
    // Must run after the parent correction, since the parent pointer may still point at a deeper
    // composite.
    currentDomain.setParent(currentParentDomain);
    
    if (currentDomain instanceof CompositeDomain) {
      // change parent, since we are in a new composite domain
      currentParentDomain = currentDomain;
      
      if (rootDomain == null) {
        // it's a first composite domain in the tree, so keep it for later return
        rootDomain = currentDomain;
      }
    }
  }

  private void correctCurrentParentIfNeeded() {
    if (currentDomainParentDomainId != -1) {
      // we know domain parent ID, so
      // go upwards until we find current domain's parent;
      // it is required because we may return from a composite domain one or more levels of the tree
      while (currentParentDomain != null &&
          currentParentDomain.getId() != currentDomainParentDomainId) {
        currentParentDomain = currentParentDomain.getParent();
      }
      AssertUtils.assertTrue(currentParentDomain != null,
        "Cannot find parent domain with ID " + currentDomainParentDomainId +
        ", orphan child?");
    }
    // otherwise it's a top domain
  }
  
  /**
   * Assumes at least one row was processed; with no rows currentDomain is null. The result is the
   * first composite domain, null if only hosts arrived.
   */
  Domain getDomainTree() {
    addCurrentDomain();
    return rootDomain;
  }
}
