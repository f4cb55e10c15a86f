package com.eltenix.analytics.internal.validator

internal object Validator {
    /**
     * Only an explicit true excludes every event; null means no exclusion is set.
     */
    fun isAllExcluded(isExclude: Boolean?): Boolean = isExclude == true
}
