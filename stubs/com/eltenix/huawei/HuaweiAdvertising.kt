// Stand-in for the SDK's separate Huawei ad-id module and the Huawei ad services behind it.
// None are here: every token has no id and the reason in exception.
package com.eltenix.huawei

import android.content.Context

class HuaweiToken(val tokenId: String?, val isLimitAdTrackingEnabled: Boolean, val exception: String?)

class HuaweiAdvertising(private val context: Context) {
    fun getToken() = HuaweiToken(null, false, "Huawei ad services are not available on ${context.packageName}")
}
