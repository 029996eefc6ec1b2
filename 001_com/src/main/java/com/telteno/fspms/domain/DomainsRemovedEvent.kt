/*
 * Event payload holding the ids of the domains that a delete removed.
 */
package com.telteno.fspms.domain

class DomainsRemovedEvent(val domainIds: LongArray)
