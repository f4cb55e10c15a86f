/*
 * Holds screen metrics: density, diagonal size and resolution text.
 */
package com.eltenix.analytics.internal.platform

internal data class DeviceResolution(
    val screenDPI: Int,
    val screenInches: Double,
    val screenResolution: String,
)
