/*
 * Singleton accepted-status exception signalling that an installation package download has been
 * scheduled.
 */
package com.telteno.fspms.service.installation

import com.telteno.fspms.hostinterface.exceptions.AcceptedException

object JarDownloadScheduledException: AcceptedException("Installation package has been scheduled for download")
