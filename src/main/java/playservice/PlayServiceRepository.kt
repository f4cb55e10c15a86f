package playservice

import referrer.CloseCallback
import referrer.InstallReferrerState

/**
 * Keeps the callbacks that hear when the referrer connection is closed.
 */
internal class PlayServiceRepository {
    private val closeCallbacks = mutableListOf<CloseCallback>()

    fun registerCloseCallback(callback: CloseCallback) {
        closeCallbacks.add(callback)
    }

    /**
     * Tells each registered callback of a close after a ServiceUnavailable or DeveloperError
     * outcome; each hears of one close.
     */
    fun onConnectionClosed(state: InstallReferrerState) {
        val callbacks = closeCallbacks.toList()
        closeCallbacks.clear()
        when (state) {
            InstallReferrerState.ServiceUnavailable -> callbacks.forEach { it.onServiceUnavailableClose() }
            InstallReferrerState.DeveloperError -> callbacks.forEach { it.onDeveloperErrorClose() }
            else -> Unit
        }
    }
}
