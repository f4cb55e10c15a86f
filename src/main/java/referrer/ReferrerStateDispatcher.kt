/*
 * Converts internal InstallReferrerState values into public ReferrerState values for a
 * ReferrerStateHandler. onState maps each case one to one and then registers a CloseCallback with
 * the play service repository, so later service-unavailable or developer-error closes reach the
 * handler's onReferrerStateClose. onUnknownState reports Unknown without registering any close
 * callback.
 */
package referrer

internal class ReferrerStateDispatcher(
    private val handler: ReferrerStateHandler,
    private val config: ReferrerConfig
) : ReferrerStateListener {

    override fun onState(state: InstallReferrerState) {
        // The when covers every subclass of the sealed class, so adding an InstallReferrerState
        // case breaks compilation until a mapping is added here.
        when (state) {
            is InstallReferrerState.Data -> handler.onReferrerState(
                ReferrerState.Data(
                    installReferrer = state.installReferrer,
                    googlePlayInstantParam = state.googlePlayInstantParam,
                    installBeginTimeStampSeconds = state.installBeginTimeStampSeconds,
                    referrerClickTimestampSeconds = state.referrerClickTimestampSeconds
                )
            )
            InstallReferrerState.Disconnected -> handler.onReferrerState(ReferrerState.Disconnected)
            InstallReferrerState.Unavailable -> handler.onReferrerState(ReferrerState.Unavailable)
            InstallReferrerState.DeveloperError -> handler.onReferrerState(ReferrerState.DeveloperError)
            InstallReferrerState.FeatureNotSupported -> handler.onReferrerState(ReferrerState.FeatureNotSupported)
            InstallReferrerState.ServiceUnavailable -> handler.onReferrerState(ReferrerState.ServiceUnavailable)
            InstallReferrerState.Unknown -> handler.onReferrerState(ReferrerState.Unknown)
        }
        // After every state, listen for the connection being closed.
        config.playServiceRepository.registerCloseCallback(object : CloseCallback {
            // Close events go through onReferrerStateClose rather than onReferrerState, which lets
            // the handler tell a later close from the lookup result.
            override fun onServiceUnavailableClose() {
                handler.onReferrerStateClose(ReferrerState.ServiceUnavailable)
            }

            override fun onDeveloperErrorClose() {
                handler.onReferrerStateClose(ReferrerState.DeveloperError)
            }
        })
    }

    override fun onUnknownState() {
        handler.onReferrerState(ReferrerState.Unknown)
    }

}
