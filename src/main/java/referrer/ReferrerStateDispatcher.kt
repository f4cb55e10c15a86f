package referrer

/**
 * Translates internal referrer states into ReferrerState and passes them to the handler.
 */
internal class ReferrerStateDispatcher(
    private val listener: ReferrerStateHandler,
    private val connection: ReferrerConfig
) : ReferrerStateListener {

    override fun onState(state: InstallReferrerState) {
        when (state) {
            is InstallReferrerState.Data -> listener.onReferrerState(
                ReferrerState.Data(
                    installReferrer = state.installReferrer,
                    googlePlayInstantParam = state.googlePlayInstantParam,
                    installBeginTimeStampSeconds = state.installBeginTimeStampSeconds,
                    referrerClickTimestampSeconds = state.referrerClickTimestampSeconds
                )
            )
            InstallReferrerState.Disconnected -> listener.onReferrerState(ReferrerState.Disconnected)
            InstallReferrerState.Unavailable -> listener.onReferrerState(ReferrerState.Unavailable)
            InstallReferrerState.DeveloperError -> listener.onReferrerState(ReferrerState.DeveloperError)
            InstallReferrerState.FeatureNotSupported -> listener.onReferrerState(ReferrerState.FeatureNotSupported)
            InstallReferrerState.ServiceUnavailable -> listener.onReferrerState(ReferrerState.ServiceUnavailable)
            InstallReferrerState.Unknown -> listener.onReferrerState(ReferrerState.Unknown)
        }
        // After every state, listen for the connection being closed.
        connection.playServiceRepository.registerCloseCallback(object : CloseCallback {
            // Close events go to onReferrerStateClose, kept apart from results sent through
            // onReferrerState.
            override fun onServiceUnavailableClose() {
                listener.onReferrerStateClose(ReferrerState.ServiceUnavailable)
            }

            override fun onDeveloperErrorClose() {
                listener.onReferrerStateClose(ReferrerState.DeveloperError)
            }
        })
    }

    /**
     * Forwards only; unlike onState, it registers no close callback.
     */
    override fun onUnknownState() {
        listener.onReferrerState(ReferrerState.Unknown)
    }

}
