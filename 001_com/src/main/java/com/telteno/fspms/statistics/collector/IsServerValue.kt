/*
 * Reports whether a Windows host is a server edition, as "true" or "false" from the os.type
 * property; other platforms give null.
 */
package com.telteno.fspms.statistics.collector

import com.telteno.common.util.Platform
import com.telteno.fspm.platform.OsType

class IsServerValue : ItemValue {

    override fun getValue(): String? {
        return if (Platform.currentPlatform().isWindows()) isWindowsServer() else null
    }

    private fun isWindowsServer(): String {
        val osType = OsType.getOsTypeById(System.getProperty("os.type"))

        return OsType.isServer(osType).toString()
    }
}
