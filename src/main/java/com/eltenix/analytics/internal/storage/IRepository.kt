package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import db.ColumnDefinition
import db.DeleteMode

/**
 * Callers cast getAll results to their concrete model type, as UserConfigService does with
 * AbTestExperiment.
 */
internal interface IRepository {
    fun insert(dbModel: DbModel)

    fun update(
        whereValues: List<EventParam>,
        db: DbModel
    ): Int?

    fun getAll(selectParameter: List<ColumnDefinition>): List<DbModel>

    fun delete(
        dbModels: List<DbModel>,
        whereValues: List<EventParam>,
        removerPattern: DeleteMode
    ): Int?

    fun deleteAll()
}
