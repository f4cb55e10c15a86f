package com.eltenix.analytics.internal.utils

/**
 * An advertising id is invalid when it is missing, blank, or only zeros and dashes (the id a
 * device gives when ad tracking is limited).
 */
internal fun String?.isInvalidAdvertisingId(): Boolean =
    this == null || isBlank() || all { it == '0' || it == '-' }
