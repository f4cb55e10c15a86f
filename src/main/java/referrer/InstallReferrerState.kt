/*
 * Lists the outcomes of an install referrer lookup: one Data case with the referrer string, the
 * instant flag and two timestamps in seconds, plus six cases that carry no data.
 * ReferrerStateDispatcher maps each case one to one onto the public ReferrerState.
 */
package referrer

sealed class InstallReferrerState {

    data class Data(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : InstallReferrerState() {

        /**
         * Labels the output InstallReferrerData instead of the class name Data, listing the fields
         * in declaration order.
         */
        override fun toString(): String {
            return "InstallReferrerData(installReferrer=$installReferrer" +
                ", googlePlayInstantParam=$googlePlayInstantParam" +
                ", installBeginTimeStampSeconds=$installBeginTimeStampSeconds" +
                ", referrerClickTimestampSeconds=$referrerClickTimestampSeconds)"
        }

    }

    object Disconnected : InstallReferrerState()

    object Unavailable : InstallReferrerState()

    object DeveloperError : InstallReferrerState()

    object FeatureNotSupported : InstallReferrerState()

    object ServiceUnavailable : InstallReferrerState()

    object Unknown : InstallReferrerState()

}
