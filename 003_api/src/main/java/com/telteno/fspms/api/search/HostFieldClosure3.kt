package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

/** Returns the host's WINS name as a single-element list. */
internal object HostFieldClosure3 :
    (Host) -> List<String>? by { host: Host -> host.winsName?.let { listOf(it) } }
