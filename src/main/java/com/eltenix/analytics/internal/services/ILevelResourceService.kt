/*
 * Contract for recording level resources and reading spent, earned and bought amounts limited by a
 * currency count, with deletion for the active user, inactive users or everyone.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import resources.LevelResource
import tracking.ResourceAmounts

internal interface ILevelResourceService {
    fun addLevelResource(resource: LevelResource)
    fun getSpendResources(numberOfCurrencies: Long): ResourceAmounts?
    fun getEarnedResources(numberOfCurrencies: Long): ResourceAmounts?
    fun getBoughtResources(numberOfCurrencies: Long): ResourceAmounts?
    fun removeResourcesForActiveUser()
    fun removeAllResources()
    fun removeInactiveUsers(users: List<User>)
}
