/*
 * Converts DbModel objects to Database rows and back for one table. Writes turn a model's
 * columnValues into EventParams, and reads turn each DbRow into the model type of the table.
 * getAll replaces the whole cache with fresh rows, while insert, update and delete adjust single
 * entries.
 */
package com.eltenix.analytics.internal.storage

import abtest.ExperimentState
import abtest.StoredAbConfig
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import database.ColumnDefinition
import database.DbRow
import database.DbValue
import database.DeleteMode
import lookup.AbTestExperiment
import resources.CurrencyAccrualResource

/**
 * One table's models. The cache holds the models last read from the table and those written
 * since; every change reaches the table and the cache alike.
 */
internal open class Repository(private val tableName: String, private val dataBase: IDatabase) : IRepository {

    /**
     * The list is exposed and mutable, so code outside this class sees every cache change as soon
     * as it is made.
     */
    val cache: MutableList<DbModel> = mutableListOf()

    /**
     * The model keeps the row id it was given.
     */
    override fun insert(dbModel: DbModel) {
        // Assigning _id sets the model's own idKey or id through its delegated property.
        dbModel._id = dataBase.insert(tableName, toParams(dbModel))
        cache.add(dbModel)
    }

    override fun update(rules: List<EventParam>, data: DbModel): Int? {
        val count = dataBase.update(tableName, rules, toParams(data))
        // The cached entry with the same _id is replaced by the passed object, whatever rows the
        // rules matched in the table. A model that is not cached is not added.
        cache.replaceAll { if (it._id == data._id) data else it }
        return count
    }

    override fun getAll(selectParameter: List<ColumnDefinition>): List<DbModel> {
        // Always passes no conditions, so every row is read in _id order and the cache is rebuilt
        // from those rows.
        val models = dataBase.select(tableName, selectParameter, emptyList()).map { toModel(it) }
        cache.clear()
        cache.addAll(models)
        return models
    }

    override fun delete(data: List<DbModel>, rules: List<EventParam>, type: DeleteMode): Int? {
        val count = dataBase.delete(tableName, rules, type)
        // Only models listed in data leave the cache. Rows that the rules delete from the table
        // but that are not listed stay cached until the next getAll.
        cache.removeAll { cached -> data.any { it._id == cached._id } }
        return count
    }

    override fun deleteAll() {
        // An empty condition list removes every row of the table.
        dataBase.delete(tableName, emptyList(), DeleteMode.JEST_ONE)
        cache.clear()
    }

    private fun toParams(model: DbModel): List<EventParam> = model.columnValues().map { (field, value) ->
        EventParam(field, when (value) {
            // Example: true becomes LongValue(1), the Int 10 becomes LongValue(10) and null
            // becomes NullValue. A value that is neither String, Boolean nor Number throws
            // ClassCastException.
            null -> DbValue.NullValue
            is String -> DbValue.TextValue(value)
            is Boolean -> DbValue.LongValue(if (value) 1L else 0L)
            else -> DbValue.LongValue((value as Number).toLong())
        })
    }

    /**
     * The table name picks the model class. A name not listed here throws IllegalArgumentException
     * on the first getAll.
     */
    private fun toModel(row: DbRow): DbModel = when (tableName) {
        "projects" -> Project(row)
        "users" -> User(row)
        "events" -> EventObject(row)
        "deviceIdentifiers" -> DeviceIdentifiers(row)
        "eltenixUuid" -> ElteNixUuid(row)
        "sdkTools" -> SdkTools(row)
        "currencyAccrualResources" -> CurrencyAccrualResource(row)
        "abTestConfig" -> StoredAbConfig(row)
        "abTestExperiments" -> AbTestExperiment(row)
        "abTestExperimentsStates" -> ExperimentState(row)
        else -> throw IllegalArgumentException("No model is stored in table $tableName")
    }
}
