/*
 * Maps an abTestConfig row to a model and back. UserProperties is rebuilt from the stored
 * userProperties text, and its json is written back.
 */
package abtest

import com.eltenix.analytics.internal.domain.DbModel
import database.DbRow
import remoteconfig.UserProperties

/**
 * The A/B config last received for a project.
 */
data class StoredAbConfig(
    var id: Long = -1L,
    val projectId: Long,
    var version: Long,
    var userProperties: UserProperties,
) : DbModel {
    /**
     * Delegates to id, which stays -1 until Repository.insert assigns the row id.
     */
    override var _id: Long by this::id

    constructor(row: DbRow) : this(
        row["_id"] as Long,
        row["projectId"] as Long,
        row["version"] as Long,
        UserProperties(row["userProperties"] as String)
    )

    override fun columnValues() = mapOf(
        "projectId" to projectId,
        "version" to version,
        "userProperties" to userProperties.json
    )
}
