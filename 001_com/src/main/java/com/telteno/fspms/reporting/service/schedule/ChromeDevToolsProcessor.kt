package com.telteno.fspms.reporting.service.schedule

const val EFFECTIVE_PAYLOAD_MULTIPLIER = 0.7
