/*
 * Stateless singleton event that carries no data, so only its type identifies it.
 */
package com.telteno.fspms.test

internal object ResetDbEvent
