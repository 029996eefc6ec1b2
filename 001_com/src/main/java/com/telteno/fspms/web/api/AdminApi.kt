/*
 * Empty object used only as a package marker for the exception advice's scope.
 */
package com.telteno.fspms.web.api

object AdminApi
