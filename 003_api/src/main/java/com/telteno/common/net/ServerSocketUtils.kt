package com.telteno.common.net

import java.io.IOException
import java.net.ServerSocket

object ServerSocketUtils {

    /** Whether a server socket can be bound to the port on all interfaces right now. */
    @JvmStatic
    fun isPortFree(port: Int): Boolean = try {
        // The result is a snapshot: the socket is closed at once, and another process may bind the
        // port next.
        ServerSocket(port).use { true }
    } catch (e: IOException) {
        false
    }
}
