/*
 * Holds fixed device and environment facts, such as identifiers, locale, hardware and OS details,
 * root status and timezone offset.
 */
package com.eltenix.analytics.internal.platform

/**
 * Data class, so instances compare by value.
 */
internal data class DeviceConstants(
    val androidId: String,
    val deviceVersionKey: String,
    val eltenixUDID: String,
    val isRooted: Boolean,
    val language: String,
    val macAddress: String,
    val manufacturer: String,
    val model: String,
    val odin: String,
    val osKey: String,
    val timezoneOffset: Int,
    val userAgent: String,
)
