package com.telteno.fspms.service.swup.db

/**
 * SwupSdkUpdatedEvent is empty class
 */
class SwupSdkUpdatedEvent
