/*
 * Checks, under Robolectric, what DeviceManager reads from the device and what it stores in the
 * deviceIdentifiers, eltenixUuid and sdkTools tables. Most tests start the SDK and then build
 * further DeviceManagers over the same database, the way a later app start would. They then read
 * the tables back to see what was kept. The advertising id is set through resetAdvertisingId
 * before each start, so tests can follow how a changed, missing or zero-only id shifts the stored
 * identifiers.
 */
package com.eltenix.analytics

import android.os.Build
import android.provider.Settings
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.ToolsKeys
import com.eltenix.analytics.internal.managers.DTDPlatformOwner
import com.eltenix.analytics.internal.managers.DeviceManager
import com.eltenix.analytics.internal.platform.AdvertisingIdResult
import com.eltenix.analytics.internal.platform.DeviceResolution
import com.eltenix.analytics.internal.platform.Platform
import com.eltenix.analytics.internal.storage.Database
import com.eltenix.analytics.internal.storage.EventParam
import com.eltenix.analytics.internal.storage.Repository
import database.DbValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {

    /**
     * Each test starts with no advertising id set, which is the state in which advertisingId gives
     * ExceptionData.
     */
    @Before
    fun setUp() = resetAdvertisingId()

    /** A DeviceManager as the next app start builds it, over the same database file. */
    private fun restartedDeviceManager(coppaCompliant: Boolean = false): DeviceManager {
        // All three repositories share this Database; the table name picks which rows each one
        // manages.
        val dataBase = Database(context)
        return DeviceManager(
            Platform(context),
            Repository("deviceIdentifiers", dataBase),
            Repository("eltenixUuid", dataBase),
            Repository("sdkTools", dataBase),
            coppaCompliant
        )
    }

    /**
     * single() fails the test unless exactly one identifiers row exists, so each read also checks
     * that nothing was inserted twice.
     */
    private fun storedIdentifiers() = storedRows("deviceIdentifiers", DeviceIdentifiers.columnsTypes).single() as DeviceIdentifiers

    /**
     * The uuid kept in the eltenixUuid table, which the device id falls back to.
     */
    private fun storedUuid() = (storedRows("eltenixUuid", ElteNixUuid.columnsTypes).single() as ElteNixUuid).elteNixUUID

    @Test
    fun deviceInfoComesFromTheAndroidDevice() {
        // Sets the app's versionName in Robolectric's package manager before the start reads it.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.4"
        // The Android id the device reports; deviceConstants.androidId must match it.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
        startSdk()
        val deviceManager = Core.analyticsProxy.deviceManager

        with(deviceManager.appVersion) {
            assertEquals("1.4", version)
            assertEquals(context.packageName, bundleIdentifier)
            // The SDK's own version name, the same 2.3.4 that prefixes the log lines in the other
            // tests.
            assertEquals("2.3.4", sdkVersionName)
        }
        with(deviceManager.deviceConstants) {
            assertEquals("android-id-1", androidId)
            assertEquals(Build.VERSION.RELEASE, deviceVersionKey)
            // Parsing and printing the UDID must give it back unchanged, so it has to be a UUID in
            // canonical lowercase form.
            assertEquals(eltenixUDID, UUID.fromString(eltenixUDID).toString())
            assertEquals(Build.MANUFACTURER, manufacturer)
            assertEquals("Android", osKey)
            // The offset at this moment, in seconds: at UTC+3 the 10800000 ms offset becomes
            // 10800.
            assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, timezoneOffset)
        }
        // 320x470 pixels at 160 dpi: 2 by 2.9375 inches
        assertEquals(DeviceResolution(160, 3.55, "470x320"), deviceManager.deviceResolution)
    }

    @Test
    fun deviceIdFollowsTheAdvertisingIdAndFallsBackToTheStoredUuid() {
        // With no advertising id set, the first start makes the stored uuid the device id.
        startSdk()
        val project = Core.analyticsProxy.stateManager.activeProject
        val uuid = storedUuid()
        assertEquals(uuid, storedIdentifiers().deviceIdentifier)

        resetAdvertisingId("ad-id-1")
        // A later start that sees ad-id-1 switches the device id to it.
        assertEquals("ad-id-1", restartedDeviceManager().initializeDeviceId(project).deviceIdentifier)
        // Puts server ids into the stored row by hand, updating it in place by its _id.
        val withEltenixId = storedIdentifiers().copy(eltenixId = 7L, crossPlatformEltenixId = 8L, eltenixIdTimestamp = 9L)
        Repository("deviceIdentifiers", Database(context))
            .update(listOf(EventParam("_id", DbValue.LongValue(withEltenixId.idKey))), withEltenixId)

        // After the advertising id changes, the same row (same idKey) holds ad-id-2 as the device
        // id and ad-id-1 as the previous one. The uuid stays, and the three eltenix id fields are
        // cleared to null.
        resetAdvertisingId("ad-id-2")
        restartedDeviceManager().initializeDeviceId(project)
        assertEquals(
            DeviceIdentifiers(project.idKey, "ad-id-2", "ad-id-1", uuid, null, null, null, withEltenixId.idKey),
            storedIdentifiers()
        )

        // An id of only zeros and dashes is invalid, so the device id falls back to the uuid, and
        // the uuid itself is left as it was.
        resetAdvertisingId("0000-0000-0000")
        assertEquals(uuid, restartedDeviceManager().initializeDeviceId(project).deviceIdentifier)
        assertEquals(uuid, storedIdentifiers().deviceIdentifier)
        assertEquals(uuid, storedUuid())
    }

    @Test
    fun changedIdentifiersAreSavedToTheProjectsRow() {
        // A project that was never started through the SDK; initializeDeviceId still creates its
        // row.
        val project = Project("app-key-1", idKey = 9L)
        val deviceManager = restartedDeviceManager()
        val identifiers = deviceManager.initializeDeviceId(project)

        // Saves the changed copy into the same row, which single() in storedIdentifiers confirms.
        deviceManager.updateIdentifiersRepository(identifiers.copy(eltenixId = 7L), project)
        assertEquals(identifiers.copy(eltenixId = 7L), storedIdentifiers())
    }

    @Test
    fun advertisingIdComesFromTheAdModuleUnlessCoppaCompliant() {
        // Outside COPPA mode, the id set on the device comes back as AdvertisingId with false as
        // its second field. With no id set, the result is ExceptionData.
        resetAdvertisingId("ad-id-1")
        assertEquals(AdvertisingIdResult.AdvertisingId("ad-id-1", false), restartedDeviceManager().advertisingId)
        resetAdvertisingId()
        assertTrue(restartedDeviceManager().advertisingId is AdvertisingIdResult.ExceptionData)

        resetAdvertisingId("ad-id-1")
        // In COPPA-compliant mode the id set just above is not used. The owner is Other, the
        // result is ExceptionData and the device id is the stored uuid.
        startSdk(coppaCompliant = true)
        val deviceManager = Core.analyticsProxy.deviceManager
        assertEquals(DTDPlatformOwner.Other, deviceManager.getDeviseOwner())
        assertEquals(AdvertisingIdResult.ExceptionData(""), deviceManager.advertisingId)
        assertEquals(storedUuid(), storedIdentifiers().deviceIdentifier)
    }

    @Test
    fun sdkVersionChangeIsToldOnceAndStored() {
        // On a fresh database the first call gives null and stores the current version, so the
        // next call gives false.
        val deviceManager = restartedDeviceManager()
        assertNull(deviceManager.sdkVersionIsChanged())
        assertEquals(false, deviceManager.sdkVersionIsChanged())

        // Writes an older version into the sdkTools row, as if an earlier SDK had run.
        val tools = storedRows("sdkTools", SdkTools.columnsTypes).single() as SdkTools
        tools.updateMetadataByKey(ToolsKeys.SdkVersion, "2.0.0")
        Repository("sdkTools", Database(context)).update(listOf(EventParam("_id", DbValue.LongValue(tools.idKey))), tools)

        // The stored 2.0.0 differs from 2.3.4, so the change is reported once. The stored version
        // then becomes 2.3.4, and the next call gives false again.
        assertEquals(true, deviceManager.sdkVersionIsChanged())
        val stored = storedRows("sdkTools", SdkTools.columnsTypes).single() as SdkTools
        assertEquals("2.3.4", stored.getMetadataByKey(ToolsKeys.SdkVersion))
        assertEquals(false, deviceManager.sdkVersionIsChanged())
    }

    @Test
    fun invalidStoredUuidIsReplacedByTheDeviceUdidInBothTables() {
        startSdk()
        val deviceManager = Core.analyticsProxy.deviceManager as DeviceManager
        val valid = storedIdentifiers()
        // Identifiers with a valid uuid come back equal and unchanged.
        assertEquals(valid, deviceManager.checkUnityCustomUUID(valid.copy()))

        val udid = deviceManager.deviceConstants.eltenixUDID
        // The uuid given here is invalid, so it is replaced by the device UDID, which also becomes
        // the device id. previousDeviceIdentifier is cleared, and both tables take the new values.
        val replaced = deviceManager.checkUnityCustomUUID(valid.copy(uuid = "0000", previousDeviceIdentifier = "old"))

        assertEquals(DeviceIdentifiers(valid.projectId, udid, null, udid, null, null, null, valid.idKey), replaced)
        assertEquals(replaced, storedIdentifiers())
        assertEquals(udid, storedUuid())
    }
}
