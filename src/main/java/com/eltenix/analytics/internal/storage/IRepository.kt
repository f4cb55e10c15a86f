/*
 * Declares model-level storage for one table. getAll takes the columns to read and returns models
 * that callers cast to their concrete type.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.DbModel
import database.ColumnDefinition
import database.DeleteMode

internal interface IRepository {
    fun insert(dbModel: DbModel)

    fun update(
        rules: List<EventParam>,
        data: DbModel
    ): Int?

    fun getAll(selectParameter: List<ColumnDefinition>): List<DbModel>

    fun delete(
        data: List<DbModel>,
        rules: List<EventParam>,
        type: DeleteMode
    ): Int?

    fun deleteAll()
}
