package com.telteno.fspms.domain

import com.telteno.fspms.api.domain.Domain

/** Domains added. */
class DomainsAddedEvent(val domains: Collection<Domain>)
