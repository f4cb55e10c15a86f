/*
 * Contract for storing currency accruals per user and reading them back, grouped by source for the
 * earned and bought types, with deletion for one user, inactive users or everyone.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import resources.CurrencyAccrualResource
import tracking.ResourceAmounts

internal interface ICurrencyAccrualService {

    fun addCurrencyAccrual(resource: CurrencyAccrualResource)
    fun isContainsCurrencyAccrual(): Boolean
    /**
     * CurrencyAccrualService never returns null from either getter.
     */
    fun getEarnedResources(
        numberOfCurrencies: Long,
        user: User?
    ): Map<String, ResourceAmounts>?

    fun getBoughtResources(
        numberOfCurrencies: Long,
        user: User?
    ): Map<String, ResourceAmounts>?

    fun getLastCreatedTime(user: User): Long?
    fun removeResourcesForActiveUser()
    fun removeResources(user: User)
    fun removeAllResources()
    fun removeInactiveUsers(users: List<User>)
}
