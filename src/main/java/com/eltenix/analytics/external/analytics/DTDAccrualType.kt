/*
 * Lists the two accrual types a caller can give: Earned and Bought.
 */
package com.eltenix.analytics.external.analytics

enum class DTDAccrualType {
    Earned, Bought
}
