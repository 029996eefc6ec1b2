package com.telteno.fspms.service.swup.update

import com.telteno.fspms.hostinterface.SwupUpdateDelivery

/**
 * SWUP file download status. Tracks source (manual vs automatic) and success.
 */
enum class SwupCacheDownloadStatus(val available: Boolean, val delivery : SwupUpdateDelivery) {
    /**
     * Each status pairs whether the file is usable with how it was delivered; failures keep their
     * delivery kind.
     */
    DOWNLOADED_AUTOMATICALLY(true, SwupUpdateDelivery.AUTOMATIC),
    DOWNLOADED_MANUALLY(true, SwupUpdateDelivery.MANUAL),
    DOWNLOAD_MANUAL_FAILED(false, SwupUpdateDelivery.MANUAL),
    DOWNLOAD_FAILED(false, SwupUpdateDelivery.AUTOMATIC)
}
