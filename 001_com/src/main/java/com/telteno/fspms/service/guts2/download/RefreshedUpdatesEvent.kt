/*
 * Singleton event with no data; every publisher and listener shares one instance.
 */
package com.telteno.fspms.service.guts2.download

object RefreshedUpdatesEvent
