/*
 * Spring application event announcing that the CA credential was reissued.
 */
package com.telteno.fspms.https

import org.springframework.context.ApplicationEvent

class CaReissuedEvent(source: Any) : ApplicationEvent(source)
