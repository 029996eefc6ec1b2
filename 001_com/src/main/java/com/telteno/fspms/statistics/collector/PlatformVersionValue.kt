/*
 * Reports the OS version. On Windows it asks Kernel32 GetVersionEx for major.minor.build. On any
 * other platform, or when that call fails, it falls back to the os.version system property.
 */
package com.telteno.fspms.statistics.collector

import com.telteno.common.util.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT
import org.slf4j.LoggerFactory

class PlatformVersionValue : ItemValue {

    private val logger = LoggerFactory.getLogger(PlatformVersionValue::class.java)

    override fun getValue(): String {
        return if (Platform.currentPlatform().isWindows()) {
            windowsVersion()
        } else {
            System.getProperty("os.version")
        }
    }

    private fun windowsVersion(): String {
        // Throwable is caught so that errors from the native JNA call are only logged, and the
        // fallback below still runs.
        try {
            val versionInfo = WinNT.OSVERSIONINFO()
            if (Kernel32.INSTANCE.GetVersionEx(versionInfo)) {
                // For example, major 10, minor 0 and build 19045 give "10.0.19045".
                return versionInfo.dwMajorVersion.toString() + "." + versionInfo.dwMinorVersion.toString() + "." +
                        versionInfo.dwBuildNumber.toString()
            } else {
                logger.warn(
                    "Could not retrieve Windows version with build number, error={}",
                    Kernel32.INSTANCE.GetLastError()
                )
            }
        } catch (e: Throwable) {
            logger.warn("Could not retrieve Windows version with build number", e)
        }

        return System.getProperty("os.version")
    }
}
