/*
 * Collects the domains built from the rows into a list, casting each to the requested type.
 */
package com.telteno.fspms.domain;

import com.telteno.fspms.api.domain.Domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link RowCallbackHandler} creating a list of {@link Domain}s on the same level.
 */
final class DomainListBuilder<T extends Domain> extends DomainBuilder {
  private final Class<T> domainClass;
  private final List<T> domains = new ArrayList<>();
  
  
  DomainListBuilder(Map<Integer, String> idToOidMap, Class<T> domainClass) {
    super(idToOidMap);
    this.domainClass = domainClass;
  }

  @Override
  protected void addCurrentDomain() {
    domains.add(domainClass.cast(currentDomain));
  }
  
  /**
   * Call this once, after all rows, because each call adds the still-open last domain to the list.
   */
  List<T> getDomains() {
    if (currentDomain != null) {
      addCurrentDomain();
    }
    
    return domains;
  }
}
