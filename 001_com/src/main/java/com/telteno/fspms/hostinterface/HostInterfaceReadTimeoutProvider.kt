/*
 * Supplies the host interface's Netty read timeout, named hostInterfaceReadTimeout, of 15 minutes
 * (900,000 ms).
 */
package com.telteno.fspms.hostinterface

import com.telteno.fspms.utils.reactive.NettyServerHandler
import java.util.concurrent.TimeUnit

object HostInterfaceReadTimeoutProvider :
    NettyServerHandler.ReadTimeoutProvider("hostInterfaceReadTimeout", TimeUnit.MINUTES.toMillis(15))
