/*
 * Maps an A/B experiment to and from one database row. The DbRow constructor reads each column
 * with the type that tableColumns gives it. It also parses the conditions, tags and params JSON
 * text into objects. columnValues turns those lists back into JSON text of the same shape, so a
 * row written and read again gives the same lists. The _id that the storage layer sees is the id
 * field itself.
 */
package lookup

import com.eltenix.analytics.internal.domain.DbModel
import database.ColumnDefinition
import database.ColumnTypeBoolean
import database.ColumnTypeInt
import database.ColumnTypeString
import database.DbRow
import org.json.JSONArray
import org.json.JSONObject

/**
 * An experiment of a project. Dates are epoch milliseconds; conditions, tags and params are
 * stored as JSON text.
 */
data class AbTestExperiment(
    var id: Long = -1L,
    val experimentId: Long,
    var projectId: Long = -1L,
    var updateDate: Long,
    val creationDate: Long,
    var completionDate: Long,
    var conditions: List<ExperimentCondition>,
    var tags: List<String>,
    var isActive: Boolean,
    val params: List<ExperimentParam>,
) : DbModel {
    /**
     * Reads and writes go to id, so setting _id changes id, which is part of this data class's
     * equals.
     */
    override var _id: Long by this::id

    /**
     * Every column of tableColumns must be present and non-null, since a NULL makes its cast
     * throw. Malformed JSON makes the org.json calls throw JSONException.
     */
    constructor(row: DbRow) : this(
        row["_id"] as Long,
        row["experimentId"] as Long,
        row["projectId"] as Long,
        row["updateDate"] as Long,
        row["creationDate"] as Long,
        row["completionDate"] as Long,
        objects(row["conditions"] as String).map { condition ->
            val comparison = condition.getJSONObject("comparison")
            // Each condition object needs eventCode, a conditions array of strings and a
            // comparison object with name and value. A missing key throws.
            ExperimentCondition(
                condition.getString("eventCode"),
                strings(condition.getJSONArray("conditions")),
                Comparison(comparison.getString("name"), comparison.getString("value"))
            )
        },
        strings(JSONArray(row["tags"] as String)),
        row["isActive"] as Boolean,
        objects(row["params"] as String).map { param ->
            val values = param.getJSONObject("values")
            // Group names come from the keys of values, so {"B":"blue"} gives the map B to blue.
            // Each value is read with getString.
            ExperimentParam(param.getString("name"), values.keys().asSequence().associateWith { values.getString(it) })
        }
    )

    /**
     * _id isn't written; the DbRow constructor reads it back from the row. Lists are written as
     * JSON text, so the tag list [tag] becomes ["tag"], and isActive stays a Boolean.
     */
    override fun columnValues() = mapOf(
        "experimentId" to experimentId,
        "projectId" to projectId,
        "updateDate" to updateDate,
        "creationDate" to creationDate,
        "completionDate" to completionDate,
        "conditions" to JSONArray(conditions.map {
            // Writes the same keys that the DbRow constructor reads, so the two must change
            // together.
            JSONObject()
                .put("eventCode", it.eventCode)
                .put("conditions", JSONArray(it.conditions))
                .put("comparison", JSONObject().put("name", it.comparison.name).put("value", it.comparison.value))
        }).toString(),
        "tags" to JSONArray(tags).toString(),
        "isActive" to isActive,
        "params" to JSONArray(params.map { JSONObject().put("name", it.name).put("values", JSONObject(it.values)) }).toString()
    )

    companion object {
        // Names and read types must match the casts in the DbRow constructor. INTEGER columns come
        // back as Long, which is why _id and the dates are ColumnTypeInt.
        fun tableColumns() = listOf(
            ColumnDefinition("_id", ColumnTypeInt),
            ColumnDefinition("experimentId", ColumnTypeInt),
            ColumnDefinition("projectId", ColumnTypeInt),
            ColumnDefinition("updateDate", ColumnTypeInt),
            ColumnDefinition("creationDate", ColumnTypeInt),
            ColumnDefinition("completionDate", ColumnTypeInt),
            ColumnDefinition("conditions", ColumnTypeString),
            ColumnDefinition("tags", ColumnTypeString),
            ColumnDefinition("isActive", ColumnTypeBoolean),
            ColumnDefinition("params", ColumnTypeString)
        )

        // Parses the text as a JSON array and returns its elements as objects in order. An empty
        // array gives an empty list, and a non-object element throws.
        private fun objects(json: String) = JSONArray(json).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

        // Returns the array's elements as strings in order; an empty array gives an empty list.
        private fun strings(array: JSONArray) = (0 until array.length()).map { array.getString(it) }
    }
}

/**
 * The experiment applies to a user whose events of eventCode meet the comparison.
 */
data class ExperimentCondition(val eventCode: String, val conditions: List<String>, val comparison: Comparison)

/**
 * Name and value are kept as text; nothing here evaluates them.
 */
data class Comparison(val name: String, val value: String)

/**
 * A remote config key and its value text for each group of the experiment.
 */
data class ExperimentParam(val name: String, val values: Map<String, String>)
