/*
 * Declares the device-facing operations: naming the platform owner, building device identifiers
 * for a project and saving them back, and exposing app, device, screen and advertising-ID data.
 * The install referrer comes back through a callback rather than a return value.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.ApplicationData
import com.eltenix.analytics.internal.platform.DeviceConstants
import com.eltenix.analytics.internal.platform.DeviceResolution

internal interface IDeviceManager {
    fun getDeviseOwner(): DTDPlatformOwner
    fun initializeDeviceId(project: Project): DeviceIdentifiers
    fun getReferrer(installReferrer: (String) -> Unit)
    val appVersion: ApplicationData
    val deviceConstants: DeviceConstants
    val deviceResolution: DeviceResolution
    val advertisingId: AdvertisingIdResult
    fun updateIdentifiersRepository(deviceIdentifiers: DeviceIdentifiers, project: Project)
    /**
     * Nullable, so callers must handle null as well as true and false.
     */
    fun sdkVersionIsChanged(): Boolean?
}
