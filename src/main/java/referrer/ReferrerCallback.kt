/*
 * Receives the results of InstallReferrerManager.connect; each method is invoked as a task on
 * QueueManager's incoming queue.
 */
package referrer

internal interface ReferrerCallback {

    fun onReferrerData(
        installReferrer: String,
        googlePlayInstantParam: Boolean,
        installBeginTimeStampSeconds: Long,
        referrerClickTimestampSeconds: Long
    )

    fun onFeatureNotSupported()

    fun onServiceUnavailable()

    fun onError()

    fun onDisconnected()
}
