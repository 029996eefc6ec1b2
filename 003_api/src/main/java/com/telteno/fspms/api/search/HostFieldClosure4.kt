package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

/** Splits the host's space-separated DNS name list. */
internal object HostFieldClosure4 :
    (Host) -> List<String>? by { host: Host ->
        host.dnsNameList?.split(' ')
    }
