package com.telteno.fspms.utils

import com.telteno.fspms.config.ServerMisconfigurationException

/**
 * Callbacks for the outcome of binding the server to a port.
 */
open class PortBindingHandler {

    open fun onSuccessfulBinding(port: Int) {
    }

    /**
     * By default a busy port aborts startup; subclasses may override to handle it differently.
     */
    open fun onBusyPort(port: Int) {
        throw ServerMisconfigurationException()
    }
}
