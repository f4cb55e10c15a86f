/*
 * Public mirror of InstallReferrerState with the same seven cases and the same Data fields.
 * ReferrerStateDispatcher builds these values and hands them to a ReferrerStateHandler, so both
 * classes must gain or lose cases together.
 */
package referrer

sealed class ReferrerState {
    data class Data(
        val installReferrer: String,
        val googlePlayInstantParam: Boolean,
        val installBeginTimeStampSeconds: Long,
        val referrerClickTimestampSeconds: Long
    ) : ReferrerState() {

        /**
         * The output is prefixed ReferrerData, which tells it apart from the internal
         * InstallReferrerData text in logs.
         */
        override fun toString(): String {
            return "ReferrerData(installReferrer=" + this.installReferrer +
                ", googlePlayInstantParam=" + this.googlePlayInstantParam +
                ", installBeginTimeStampSeconds=" + this.installBeginTimeStampSeconds +
                ", referrerClickTimestampSeconds=" + this.referrerClickTimestampSeconds + ')'
        }

    }

    object Disconnected : ReferrerState()

    object FeatureNotSupported : ReferrerState()

    object ServiceUnavailable : ReferrerState()

    object Unavailable : ReferrerState()

    object Unknown : ReferrerState()

    object DeveloperError : ReferrerState()

}
