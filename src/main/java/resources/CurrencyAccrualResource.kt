/*
 * Maps one currency accrual to and from a database row and lets rows be deleted per user. The
 * DbRow constructor reads the columns that columnValues writes, plus _id. It turns the stored
 * ordinal back into a DTDAccrualType. userId stays mutable so a record can be given its owner
 * after it is built.
 */
package resources

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.IDeleteByUserId
import database.DbRow

/**
 * An accrued amount of one currency (name) from one source; type is stored as its ordinal.
 */
data class CurrencyAccrualResource(
    var id: Long = -1L,
    @JvmField var userId: Long,
    val type: DTDAccrualType,
    val name: String,
    var amount: Long,
    val source: String,
    val timestamp: Long,
) : DbModel, IDeleteByUserId {
    /**
     * Reads and writes of _id go to id.
     */
    override var _id: Long by this::id

    /**
     * The type column holds the enum ordinal, so the order of the DTDAccrualType entries must not
     * change. A stored ordinal outside the entries throws IndexOutOfBoundsException.
     */
    constructor(row: DbRow) : this(
        row["_id"] as Long,
        row["userId"] as Long,
        DTDAccrualType.entries[(row["type"] as Long).toInt()],
        row["name"] as String,
        row["amount"] as Long,
        row["source"] as String,
        row["timestamp"] as Long
    )

    override fun getUserId(): Long = userId

    /**
     * type is written as its Int ordinal and read back as a Long by the DbRow constructor. _id
     * isn't written.
     */
    override fun columnValues() = mapOf(
        "userId" to userId,
        "type" to type.ordinal,
        "name" to name,
        "amount" to amount,
        "source" to source,
        "timestamp" to timestamp
    )
}
