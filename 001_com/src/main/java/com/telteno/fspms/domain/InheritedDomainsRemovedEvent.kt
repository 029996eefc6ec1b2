/*
 * Event payload mapping each removed descendant domain to its node and display paths.
 */
package com.telteno.fspms.domain

import com.telteno.fspms.api.domain.Domain

class InheritedDomainsRemovedEvent(val domainsToPaths: Map<Domain, DomainPath>)
