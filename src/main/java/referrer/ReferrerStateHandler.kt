/*
 * Public receiver of lookup results through onReferrerState and of later close events through
 * onReferrerStateClose.
 */
package referrer

interface ReferrerStateHandler {

    fun onReferrerState(state: ReferrerState)

    fun onReferrerStateClose(state: ReferrerState)

}
