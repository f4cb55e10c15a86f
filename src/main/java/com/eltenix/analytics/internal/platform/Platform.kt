/*
 * Implements IPlatform on Android. App data, device constants, resolution, the Google advertising
 * id and the Huawei token each delegate to one DeviceInfoProvider every time they are read.
 * getInstallReferrer opens an install referrer connection and routes every callback through one
 * finish step. That step passes the state to a dispatcher, disconnects, and reports the closed
 * connection to the shared PlayServiceRepository.
 */
package com.eltenix.analytics.internal.platform

import android.content.Context
import deviceinfo.DeviceInfoProvider
import playservice.PlayServiceRepository
import referrer.InstallReferrerManager
import referrer.InstallReferrerState
import referrer.ReferrerCallback
import referrer.ReferrerConfig
import referrer.ReferrerStateDispatcher
import referrer.ReferrerStateHandler
import repository.RepositoryDI

/**
 * The Android device as the SDK sees it.
 */
internal class Platform(private val context: Context) : IPlatform {
    private val deviceInfoProvider = DeviceInfoProvider(RepositoryDI(context))
    /**
     * One instance per Platform. The dispatcher's config and the connection-closed reports in
     * finish both use this same object.
     */
    private val playServiceRepository = PlayServiceRepository()

    override val applicationData: ApplicationData
        get() = deviceInfoProvider.applicationData

    override val deviceConstants: DeviceConstants
        get() = deviceInfoProvider.deviceConstants

    override val deviceResolution: DeviceResolution
        get() = deviceInfoProvider.resolution

    override fun getGoogleAdvertisingId(): GoogleAdvertisingIdResult = deviceInfoProvider.advertisingId

    override fun getHuaweiTokenData(): HuaweiTokenData = deviceInfoProvider.huaweiToken

    /**
     * Connects to the install referrer service; the first outcome reaches the handler, then the
     * connection is ended and the close callbacks hear of it.
     */
    override fun getInstallReferrer(referrerStateHandler: ReferrerStateHandler) {
        // Each call builds its own dispatcher and manager, so separate calls share neither of
        // them.
        val dispatcher = ReferrerStateDispatcher(referrerStateHandler, ReferrerConfig(playServiceRepository))
        val manager = InstallReferrerManager(context)
        manager.connect(object : ReferrerCallback {
            // Passes the four referrer values unchanged into InstallReferrerState.Data.
            override fun onReferrerData(
                installReferrer: String,
                googlePlayInstantParam: Boolean,
                installBeginTimeStampSeconds: Long,
                referrerClickTimestampSeconds: Long
            ) = finish(
                InstallReferrerState.Data(
                    installReferrer,
                    googlePlayInstantParam,
                    installBeginTimeStampSeconds,
                    referrerClickTimestampSeconds
                )
            )

            override fun onFeatureNotSupported() = finish(InstallReferrerState.FeatureNotSupported)

            override fun onServiceUnavailable() = finish(InstallReferrerState.ServiceUnavailable)

            // The service answered without referrer details.
            override fun onError() = finish(InstallReferrerState.Unknown)

            // A dropped connection still goes through finish, so it is dispatched and reported
            // like any other outcome.
            override fun onDisconnected() = finish(InstallReferrerState.Disconnected)

            // The handler receives the state before the manager disconnects, and the repository
            // hears of the close last. disconnect is given this same callback object.
            private fun finish(state: InstallReferrerState) {
                dispatcher.onState(state)
                manager.disconnect(this)
                playServiceRepository.onConnectionClosed(state)
            }
        })
    }
}
