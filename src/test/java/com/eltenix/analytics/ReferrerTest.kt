/*
 * Checks how the install referrer is requested from the Play Store and what reaches the callback,
 * the logs and the close handlers. installPlayStore sets up a package, an intent filter and a
 * bound service in Robolectric that answers with a given referrer or fails. requestReferrer then
 * asks DeviceManager for the referrer and runs the main looper and the queue, so the whole
 * exchange finishes before the assertions. Callback results gather in received.
 */
package com.eltenix.analytics

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import com.eltenix.analytics.internal.core.Core
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playservice.PlayServiceRepository
import referrer.InstallReferrerState
import referrer.ReferrerConfig
import referrer.ReferrerState
import referrer.ReferrerStateDispatcher
import referrer.ReferrerStateHandler

@RunWith(RobolectricTestRunner::class)
class ReferrerTest {

    private val received = mutableListOf<String>()

    @Before
    fun setUp() {
        resetAdvertisingId()
        startSdk()
    }

    /** The Play Store's referrer service, answering with the given referrer or failing. */
    private fun installPlayStore(referrer: String?) {
        val action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packageManager = shadowOf(context.packageManager)
        @Suppress("DEPRECATION")
        packageManager.installPackage(PackageInfo().apply { packageName = component.packageName; versionCode = 80837300 })
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter(action))
        val service = object : IGetInstallReferrerService.Stub() {
            // The referrer client calls this method; a null referrer makes it throw
            // RemoteException, so the request fails.
            override fun c(request: Bundle): Bundle =
                Bundle().apply { putString("install_referrer", referrer ?: throw RemoteException("down")) }
        }
        // Binding with this intent connects straight to the stub above.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            Intent(action).setComponent(component), component, service
        )
    }

    private fun requestReferrer() {
        Core.analyticsProxy.deviceManager.getReferrer { received.add(it) }
        // Lets the bind and its callbacks run on the main looper, then drains the SDK's own queue.
        shadowOf(Looper.getMainLooper()).idle()
        drainQueue()
    }

    @Test
    fun referrerContentReachesTheCallbackOnceAndTheConnectionEnds() {
        installPlayStore("utm_source=a&utm_content=xyz")
        requestReferrer()

        // Only the utm_content part reaches the callback, once, and the service is unbound
        // afterwards.
        assertEquals(listOf("utm_content=xyz"), received)
        assertEquals(1, shadowOf(context).unboundServiceConnections.size)
    }

    @Test
    fun missingPlayStoreOrContentOnlyLogs() {
        // Without the Play Store nothing is bound, and the request only logs.
        requestReferrer()
        assertTrue(logs().contains("[2.3.4] [Referrer State] no install referrer implementation"))

        // A referrer without utm_content is logged as not found, and the callback is never called.
        installPlayStore("utm_source=a")
        requestReferrer()
        assertTrue(logs().contains("[2.3.4] [Referrer State] encrypted facebook referrer data is not found"))
        assertEquals(emptyList<String>(), received)
    }

    @Test
    fun closeAfterAFailedOutcomeReachesTheHandler() {
        installPlayStore(null)
        // A failing service is logged as bind not allowed, and the connection is ended.
        requestReferrer()
        assertTrue(logs().contains("[2.3.4] [Referrer State] bind not allowed"))
        assertTrue(logs().contains("[2.3.4] [Referrer State] service connection ended"))

        val states = mutableListOf<ReferrerState>()
        val closed = mutableListOf<ReferrerState>()
        // The dispatcher is wired to this repository through ReferrerConfig, so closes from the
        // repository reach the handler.
        val playServiceRepository = PlayServiceRepository()
        val dispatcher = ReferrerStateDispatcher(object : ReferrerStateHandler {
            override fun onReferrerState(state: ReferrerState) {
                states.add(state)
            }
            override fun onReferrerStateClose(state: ReferrerState) {
                closed.add(state)
            }
        }, ReferrerConfig(playServiceRepository))
        // Each state reaches onReferrerState. onConnectionClosed calls back only for
        // ServiceUnavailable and DeveloperError, so Unknown gives no close.
        dispatcher.onState(InstallReferrerState.Unknown)
        playServiceRepository.onConnectionClosed(InstallReferrerState.Unknown)
        dispatcher.onState(InstallReferrerState.DeveloperError)
        playServiceRepository.onConnectionClosed(InstallReferrerState.DeveloperError)
        assertEquals(listOf(ReferrerState.Unknown, ReferrerState.DeveloperError), states)
        assertEquals(listOf<ReferrerState>(ReferrerState.DeveloperError), closed)
    }
}
