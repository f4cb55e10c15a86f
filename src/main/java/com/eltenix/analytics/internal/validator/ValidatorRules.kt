package com.eltenix.analytics.internal.validator

import com.eltenix.analytics.internal.logger.Logger

internal object ValidatorRules {
    /**
     * Returns the value, or null with a logged error when it is below min.
     */
    fun validateWaitingValue(name: String, min: Double, value: Double): Double? {
        if (value < min) {
            Logger.error("[$name] The value $value is less than the minimum $min and is ignored")
            return null
        }
        return value
    }
}
