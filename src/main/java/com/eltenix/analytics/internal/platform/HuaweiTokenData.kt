/*
 * Success and failure share one class, unlike the sealed Google result.
 */
package com.eltenix.analytics.internal.platform

internal data class HuaweiTokenData(
    val token: String?,
    val isLimitAdTrackingEnabled: Boolean,
    val exception: String?,
)
