/*
 * Writes SDK log lines to android.util.Log at debug, info, warning and error level. Each line is
 * prefixed with the version that was last set.
 */
package com.eltenix.analytics.internal.logger

import android.util.Log

/**
 * The SDK's log, written to android.util.Log under one tag with the SDK version.
 */
internal object Logger {
    private const val TAG = "EltenixAnalytics"
    /**
     * Lines logged before setSdkVersion runs carry an empty version inside the brackets.
     */
    private var sdkVersion = ""

    fun setSdkVersion(version: String) {
        sdkVersion = version
    }

    fun debug(message: String) {
        Log.d(TAG, format(message))
    }

    fun info(message: String) {
        Log.i(TAG, format(message))
    }

    fun warning(message: String) {
        Log.w(TAG, format(message))
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, format(message), throwable)
    }

    /**
     * Example: version X and message Started give "[X] Started".
     */
    private fun format(message: String) = "[$sdkVersion] $message"
}
