/*
 * String keys for Linux scanning platform status values, exposed to Java as static fields of
 * LinuxStatisticsKt. Every key sits under status.linux.scanning_platform, and the variants of one
 * metric differ only in their final period segment. Because these are const vals, the compiler
 * inlines them into callers, so changing a value requires recompiling the code that uses it.
 */
@file:JvmName("LinuxStatisticsKt")

package com.telteno.fspms.api.mib

/**
 * The update time and serial keys share the latest_update prefix.
 */
const val STATUS_LINUX_LATEST_UPDATE_TIME = "status.linux.scanning_platform.latest_update.time"
const val STATUS_LINUX_LATEST_UPDATE_SERIAL = "status.linux.scanning_platform.latest_update.serial"
const val STATUS_LINUX_LAST_DETECTED_MALWARE_NAME = "status.linux.scanning_platform.last_detection"
/**
 * The current connection count has no .current suffix, unlike the transaction and detection
 * counts.
 */
const val STATUS_LINUX_CONNECTION_COUNT = "status.linux.scanning_platform.connection_count"
const val STATUS_LINUX_MAXIMUM_CONNECTION_COUNT_DAILY = "status.linux.scanning_platform.maximum_connection_count.daily"
const val STATUS_LINUX_MAXIMUM_CONNECTION_COUNT_WEEKLY = "status.linux.scanning_platform.maximum_connection_count.weekly"
const val STATUS_LINUX_MAXIMUM_CONNECTION_COUNT_MONTHLY = "status.linux.scanning_platform.maximum_connection_count.monthly"

/**
 * The key strings spell out minimum and maximum even though the constant names abbreviate them.
 */
const val STATUS_LINUX_MIN_TRANSACTION_LATENCY_DAILY = "status.linux.scanning_platform.minimum_transaction_latency.daily"
const val STATUS_LINUX_MIN_TRANSACTION_LATENCY_WEEKLY = "status.linux.scanning_platform.minimum_transaction_latency.weekly"
const val STATUS_LINUX_MIN_TRANSACTION_LATENCY_MONTHLY = "status.linux.scanning_platform.minimum_transaction_latency.monthly"

const val STATUS_LINUX_MAX_TRANSACTION_LATENCY_DAILY = "status.linux.scanning_platform.maximum_transaction_latency.daily"
const val STATUS_LINUX_MAX_TRANSACTION_LATENCY_WEEKLY = "status.linux.scanning_platform.maximum_transaction_latency.weekly"
const val STATUS_LINUX_MAX_TRANSACTION_LATENCY_MONTHLY = "status.linux.scanning_platform.maximum_transaction_latency.monthly"

/**
 * Transaction counts come in four periods, starting with current.
 */
const val STATUS_LINUX_TRANSACTION_COUNT_CURRENT = "status.linux.scanning_platform.transaction_count.current"
const val STATUS_LINUX_TRANSACTION_COUNT_DAILY = "status.linux.scanning_platform.transaction_count.daily"
const val STATUS_LINUX_TRANSACTION_COUNT_WEEKLY = "status.linux.scanning_platform.transaction_count.weekly"
const val STATUS_LINUX_TRANSACTION_COUNT_MONTHLY = "status.linux.scanning_platform.transaction_count.monthly"

/**
 * Average latency has no current variant, only daily, weekly and monthly.
 */
const val STATUS_LINUX_AVERAGE_TRANSACTION_LATENCY_DAILY = "status.linux.scanning_platform.average_transaction_latency.daily"
const val STATUS_LINUX_AVERAGE_TRANSACTION_LATENCY_WEEKLY = "status.linux.scanning_platform.average_transaction_latency.weekly"
const val STATUS_LINUX_AVERAGE_TRANSACTION_LATENCY_MONTHLY = "status.linux.scanning_platform.average_transaction_latency.monthly"

/**
 * Detection counts follow the same four-period pattern as transaction counts.
 */
const val STATUS_LINUX_DETECTION_COUNT_CURRENT = "status.linux.scanning_platform.detection_count.current"
const val STATUS_LINUX_DETECTION_COUNT_DAILY = "status.linux.scanning_platform.detection_count.daily"
const val STATUS_LINUX_DETECTION_COUNT_WEEKLY = "status.linux.scanning_platform.detection_count.weekly"
const val STATUS_LINUX_DETECTION_COUNT_MONTHLY = "status.linux.scanning_platform.detection_count.monthly"
