package com.telteno.fspms.api.search

import com.telteno.fspms.api.domain.Host

/** Splits the host's space-separated IP address list. */
internal object HostFieldClosure5 :
    (Host) -> List<String>? by { host: Host ->
        host.ipAddressList?.split(' ')
    }
