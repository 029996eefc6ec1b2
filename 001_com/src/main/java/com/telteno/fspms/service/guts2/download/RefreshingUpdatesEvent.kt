/*
 * Singleton event with no data; every use refers to the same instance.
 */
package com.telteno.fspms.service.guts2.download

object RefreshingUpdatesEvent
