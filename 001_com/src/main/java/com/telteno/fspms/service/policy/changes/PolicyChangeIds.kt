package com.telteno.fspms.service.policy.changes

/**
 * Setting or table OID as found in oid_dictionary.
 */
typealias OID = String

/**
 * Id of a domain_tree node (domain or host).
 */
typealias DomainTreeNodeId = Long
