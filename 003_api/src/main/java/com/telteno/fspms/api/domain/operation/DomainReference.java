/*
 * Exposes the set of domain ids an operation refers to.
 */
package com.telteno.fspms.api.domain.operation;

import java.util.Set;

public interface DomainReference {

    Set<Long> getDomainIds();
}
