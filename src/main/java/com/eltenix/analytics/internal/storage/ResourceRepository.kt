/*
 * Adds deletion by user to the generic repository by pruning the inherited cache before deleting
 * the rows in the database.
 */
package com.eltenix.analytics.internal.storage

import com.eltenix.analytics.internal.domain.IDeleteByUserId

internal class ResourceRepository(tableName: String, dataBase: IDatabase)
    : Repository(tableName, dataBase), IResourceRepository {

    private val database : IDatabase = dataBase

    /**
     * Every cached item must expose a user id. The first item that does not throws, leaving
     * earlier removals applied and the database untouched.
     */
    override fun deleteByUser(tableName: String, columnName: String, whereValues: List<Long>) : Int{
        // Iterate over a snapshot so entries can be removed from the cache
        for (item in cache.toTypedArray()) {
            if(item is IDeleteByUserId){
                if(whereValues.contains(item.getUserId())){
                    cache.remove(item)
                }
            } else {
                throw Exception("$tableName does not implement IResourceRepository interface")
            }
        }
        return database.deleteByUser(tableName, columnName, whereValues)
    }
}
