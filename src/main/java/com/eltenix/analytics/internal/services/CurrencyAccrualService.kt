/*
 * Merges currency accruals for users into a resource repository and answers queries about them.
 * addCurrencyAccrual folds a new amount into the first stored row with the same user, type, source
 * and name, or inserts the resource as a new row. Every read loads all rows with the same
 * seven-column layout, casts each one to CurrencyAccrualResource and filters by user id in memory.
 * The active user and the project's tracking flag are read from the state manager on each call.
 * Removals delete rows from the currencyAccrualResources table by user id, or clear the whole
 * repository.
 */
package com.eltenix.analytics.internal.services

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.IResourceRepository
import database.ColumnDefinition
import database.ColumnTypeInt
import database.ColumnTypeString
import database.DbValue
import resources.CurrencyAccrualResource
import tracking.ResourceAmounts

internal class CurrencyAccrualService constructor(
    private val stateManager: IStateManager,
    private val currencyAccrualRepository: IResourceRepository
) : ICurrencyAccrualService {

    /**
     * Does nothing when tracking is disabled. Otherwise it stamps the resource with the active
     * user's id, so the match below and a fresh insert both carry that id.
     */
    override fun addCurrencyAccrual(resource: CurrencyAccrualResource) {
        val activeUser = stateManager.activeUser
        if (!stateManager.activeProject.trackingAvailable) {
            return
        }

        resource.userId = activeUser.idKey

        // A match needs the same user, type, source and name, and only the first such row in
        // getAll's order is used.
        val accrualResource =
            currencyAccrualRepository.getAll(
                listOf(
                    ColumnDefinition("_id", ColumnTypeInt),
                    ColumnDefinition("userId", ColumnTypeInt),
                    ColumnDefinition("type", ColumnTypeInt),
                    ColumnDefinition("name", ColumnTypeString),
                    ColumnDefinition("amount", ColumnTypeInt),
                    ColumnDefinition("source", ColumnTypeString),
                    ColumnDefinition("timestamp", ColumnTypeInt)
                )
            ).asSequence()
                .map { it as CurrencyAccrualResource }
                .filter { accrual ->
                    accrual.userId == activeUser.idKey && accrual.type == resource.type
                            && accrual.source == resource.source && accrual.name == resource.name
                }.firstOrNull()


        // When a row matches, the incoming amount is added to it and the row is written back. When
        // nothing matches, the incoming resource becomes a new row.
        if (accrualResource != null) {
            // The accumulated amount is clamped to the Int range
            if (accrualResource.amount > 0) {
                val newAmount = accrualResource.amount + resource.amount
                // For a positive stored amount, the check compares against the room left below
                // Int.MAX_VALUE. With 2,000,000,000 stored and 200,000,000 incoming, the room is
                // 147,483,647, so the stored amount becomes Int.MAX_VALUE and an error is logged.
                if (resource.amount <= Int.MAX_VALUE - accrualResource.amount) {
                    accrualResource.amount = newAmount
                } else {
                    accrualResource.amount = Int.MAX_VALUE.toLong()
                    Logger.error("CA resource: ${resource.name} is overflow")
                }
            } else {
                val newAmount = accrualResource.amount + resource.amount
                // For a stored amount of zero or less, the bound is the room left above
                // Int.MIN_VALUE. With -2,000,000,000 stored and -200,000,000 incoming, the limit
                // is -147,483,648, so the amount is pinned at Int.MIN_VALUE.
                if (resource.amount >= Int.MIN_VALUE - accrualResource.amount) {
                    accrualResource.amount = newAmount
                } else {
                    accrualResource.amount = Int.MIN_VALUE.toLong()
                    Logger.error("CA resource: ${resource.name} is overflow")
                }
            }
            // The row is located by its _id, so the merged object replaces exactly the row that
            // matched.
            currencyAccrualRepository.update(listOf(EventParam("_id", DbValue.IntValue(accrualResource.id))), accrualResource)
            Logger.debug("Update CA resources: $accrualResource")
        } else {
            currencyAccrualRepository.insert(resource)
            Logger.debug("Insert CA resources: $resource")
        }
    }

    /**
     * True when at least one stored accrual of any type belongs to the active user. An empty table
     * gives false.
     */
    override fun isContainsCurrencyAccrual(): Boolean {
        val activeUserId = stateManager.activeUser.idKey
        return currencyAccrualRepository.getAll(
            listOf(
                ColumnDefinition("_id", ColumnTypeInt),
                ColumnDefinition("userId", ColumnTypeInt),
                ColumnDefinition("type", ColumnTypeInt),
                ColumnDefinition("name", ColumnTypeString),
                ColumnDefinition("amount", ColumnTypeInt),
                ColumnDefinition("source", ColumnTypeString),
                ColumnDefinition("timestamp", ColumnTypeInt)
            )
        ).asSequence()
            .map { it as CurrencyAccrualResource }
            .any { activeUserId == it.userId }
    }

    /**
     * Both getters share collectResources and differ only in the accrual type. A null user means
     * the active user.
     */
    override fun getEarnedResources(
        numberOfCurrencies: Long,
        user: User?
    ) = collectResources(DTDAccrualType.Earned, numberOfCurrencies, user)

    override fun getBoughtResources(
        numberOfCurrencies: Long,
        user: User?
    ) = collectResources(DTDAccrualType.Bought, numberOfCurrencies, user)

    /**
     * Returns the newest timestamp among the user's accruals, or null when the user has none.
     */
    override fun getLastCreatedTime(user: User): Long? {
        return currencyAccrualRepository.getAll(
            listOf(
                ColumnDefinition("_id", ColumnTypeInt),
                ColumnDefinition("userId", ColumnTypeInt),
                ColumnDefinition("type", ColumnTypeInt),
                ColumnDefinition("name", ColumnTypeString),
                ColumnDefinition("amount", ColumnTypeInt),
                ColumnDefinition("source", ColumnTypeString),
                ColumnDefinition("timestamp", ColumnTypeInt)
            )
        ).asSequence()
            .map { it as CurrencyAccrualResource }.filter { it.userId == user.idKey }
            .map { it.timestamp }
            .maxOrNull()
    }

    override fun removeResourcesForActiveUser() {
        val userId = stateManager.activeUser.idKey
        currencyAccrualRepository.deleteByUser("currencyAccrualResources", "userId", listOf(userId))
    }

    override fun removeResources(user: User) {
        currencyAccrualRepository.deleteByUser(
            "currencyAccrualResources",
            "userId",
            listOf(user.idKey)
        )
    }

    override fun removeAllResources() {
        currencyAccrualRepository.deleteAll()
    }

    /**
     * All ids go to deleteByUser in one call.
     */
    override fun removeInactiveUsers(users: List<User>) {
        val userIds = users.map { it.idKey }
        currencyAccrualRepository.deleteByUser(
            "currencyAccrualResources",
            "userId",
            userIds
        )
    }

    // Groups the user's first accruals of the given type by source, mapping each name to its amount
    private fun collectResources(
        type: DTDAccrualType,
        numberOfCurrencies: Long,
        user: User?
    ): Map<String, ResourceAmounts> {
        // An explicit user takes priority over the state manager's active user.
        val activeUser = user ?: stateManager.activeUser
        val resources = LinkedHashMap<String, ResourceAmounts>()
        // The numberOfCurrencies limit is applied to the user's rows before the type filter, in
        // getAll's order. With a limit of 3 and rows Earned, Bought, Earned, Earned, only two
        // Earned rows are grouped.
        currencyAccrualRepository.getAll(
            listOf(
                ColumnDefinition("_id", ColumnTypeInt),
                ColumnDefinition("userId", ColumnTypeInt),
                ColumnDefinition("type", ColumnTypeInt),
                ColumnDefinition("name", ColumnTypeString),
                ColumnDefinition("amount", ColumnTypeInt),
                ColumnDefinition("source", ColumnTypeString),
                ColumnDefinition("timestamp", ColumnTypeInt)
            )
        ).asSequence()
            .map { it as CurrencyAccrualResource }
            .filter { it.userId == activeUser.idKey }
            .take(numberOfCurrencies.toInt()).filter { it.type == type }
            .forEach { accrual ->
                if (resources.containsKey(accrual.source)) {
                    // A repeated name under the same source replaces the earlier amount instead of
                    // adding to it. The amounts are copied into a mutable map, and a new
                    // ResourceAmounts takes the old one's place.
                    resources[accrual.source]?.amounts?.let { amounts ->
                        val updated = amounts.toMutableMap()
                        updated[accrual.name] = accrual.amount
                        resources[accrual.source] = ResourceAmounts(updated)
                    }
                } else {
                    // The first accrual seen for a source starts its entry with a single name.
                    resources[accrual.source] = ResourceAmounts(mapOf(accrual.name to accrual.amount))
                }
            }
        // Returns a read-only copy that keeps sources in the order they were first seen.
        return resources.toMap()
    }
}
