// Stand-in for the SDK's separate Google ad-id module and the Google Play services behind it.
// No Play services are here: it answers ExceptionData unless a test has set an id on it.
package com.eltenix.google

import android.content.Context

sealed class AdvertisingData {
    data class GoogleAdvertisingId(val token: String?, val isLimitAdTrackingEnabled: Boolean) : AdvertisingData()
    data class ExceptionData(val message: String) : AdvertisingData()
}

class GoogleAdvertising(private val context: Context) {

    fun getAdvertisingId(): AdvertisingData = advertisingId
        ?.let { AdvertisingData.GoogleAdvertisingId(it, false) }
        ?: AdvertisingData.ExceptionData("Google Play services are not available on ${context.packageName}")

    companion object {
        /**
         * Set only by a test: the id the stand-in answers.
         */
        var advertisingId: String? = null
    }
}
