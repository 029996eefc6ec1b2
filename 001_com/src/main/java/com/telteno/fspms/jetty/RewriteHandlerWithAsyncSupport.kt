package com.telteno.fspms.jetty

import javax.servlet.DispatcherType
import org.eclipse.jetty.rewrite.handler.RewriteHandler

/**
 * Rewrite handler that applies its rules to asynchronous dispatches too, so a request resumed
 * asynchronously (CometD, async servlets) reaches the same target as its initial dispatch.
 */
class RewriteHandlerWithAsyncSupport : RewriteHandler() {

    init {
        // REQUEST is listed too, so ordinary requests stay rewritten alongside the asynchronous
        // ones.
        setDispatcherTypes(DispatcherType.REQUEST, DispatcherType.ASYNC)
    }
}
