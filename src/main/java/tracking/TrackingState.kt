/*
 * Event that records whether tracking is allowed, stamped with its creation time and serialized to
 * JSON under the code "ts".
 */
package tracking

import org.json.JSONObject

internal class TrackingState(
    val trackingAllowed: Boolean,
) : Event {

    /**
     * Fixed at construction in epoch milliseconds, so json reports when the event was created, not
     * when it was serialized.
     */
    private val timestamp: Long = System.currentTimeMillis()

    override val code = "ts"

    /**
     * Rebuilt on every read; each of the three keys is added once to a fresh object, so accumulate
     * acts like put and no key becomes an array.
     */
    override val json: String
        get() {
            val ts = JSONObject()
            ts.accumulate("code", code)
            ts.accumulate("timestamp", timestamp)
            ts.accumulate("trackingAllowed", trackingAllowed)
            return ts.toString()
        }

    override fun toString(): String {
        val s = StringBuffer()
        s.append("\n\t code: ").append(this.code).append("\n")
        s.append("\t timestamp: ").append(this.timestamp).append("\n")
        s.append("\t trackingAllowed: ").append(this.trackingAllowed).append("\n")
        return s.toString()
    }

    // Only the tracking flag takes part in equality; the timestamp is ignored.
    override fun hashCode(): Int {
        // Keeps hashCode consistent with equals: true hashes to 1 and false to 0.
        return if (trackingAllowed) 1 else 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackingState) return false
        return (this.trackingAllowed == other.trackingAllowed)
    }

}
