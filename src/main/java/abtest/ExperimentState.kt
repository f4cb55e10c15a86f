/*
 * Maps one abTestExperimentsStates row to a model and back. The row constructor casts each column
 * by name, and columnValues supplies every column except _id for writing.
 */
package abtest

import com.eltenix.analytics.internal.domain.DbModel
import database.DbRow

/**
 * A user's state in one experiment; isSuitable is stored in the runAbility column.
 */
data class ExperimentState(
    var id: Long,
    val userId: Long,
    val experimentId: Long,
    var isSuitable: Boolean,
    var involvement: String?,
) : DbModel {
    /**
     * Reads and writes id, so the row id that an insert assigns lands in id.
     */
    override var _id: Long by this::id

    constructor(row: DbRow) : this(
        row["_id"] as Long,
        row["userId"] as Long,
        row["experimentId"] as Long,
        row["runAbility"] as Boolean,
        row["involvement"] as String?
    )

    override fun columnValues() = mapOf(
        "userId" to userId,
        "experimentId" to experimentId,
        "runAbility" to isSuitable,
        "involvement" to involvement
    )
}
