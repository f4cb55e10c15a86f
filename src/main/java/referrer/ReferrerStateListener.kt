/*
 * Internal input side of the referrer flow; ReferrerStateDispatcher implements it and forwards
 * each state to the public handler.
 */
package referrer

internal interface ReferrerStateListener {

    fun onState(state: InstallReferrerState)

    fun onUnknownState()

}
