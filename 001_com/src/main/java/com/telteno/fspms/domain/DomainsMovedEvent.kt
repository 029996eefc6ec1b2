/*
 * Event payload listing domain moves, in the order they were given.
 */
package com.telteno.fspms.domain

class DomainsMovedEvent(val moves: List<DomainMove>)
