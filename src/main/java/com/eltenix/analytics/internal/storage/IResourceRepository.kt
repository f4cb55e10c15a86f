/*
 * Extends IRepository with deleteByUser, a delete keyed on Long values in one column.
 */
package com.eltenix.analytics.internal.storage

internal interface IResourceRepository : IRepository {
    fun deleteByUser(tableName: String, columnName: String, whereValues: List<Long>): Int
}
