/*
 * Starts the SDK through startSdk and checks what it persisted by reading each table back through
 * storedRows, which opens a new Database per call, so the assertions see the database file rather
 * than in-memory objects. The first test checks that one start stores linked project, user, device
 * and version rows and that a second initialize stores nothing. The second test restarts over the
 * same file and expects every stored row unchanged.
 */
package com.eltenix.analytics

import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.ToolsKeys
import com.eltenix.analytics.internal.domain.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {

    /**
     * The advertising id goes back to null before each test, so the ad-id lookup yields no id; the
     * first test relies on the device identifier then equalling the stored uuid.
     */
    @Before
    fun setUp() = resetAdvertisingId()

    @Test
    fun initializeStoresProjectUserDeviceAndSdkVersionAndIsNotRepeated() {
        startSdk("app-key-1")

        val project = storedRows("projects", Project.columnsTypes).single() as Project
        assertEquals("app-key-1", project.appKey)
        val user = storedRows("users", User.columnsTypes).single() as User
        assertEquals(project.idKey, user.projectId)
        val uuid = (storedRows("eltenixUuid", ElteNixUuid.columnsTypes).single() as ElteNixUuid).elteNixUUID
        val identifiers = storedRows("deviceIdentifiers", DeviceIdentifiers.columnsTypes).single() as DeviceIdentifiers
        assertEquals(project.idKey, identifiers.projectId)
        assertEquals(uuid, identifiers.deviceIdentifier)
        val tools = storedRows("sdkTools", SdkTools.columnsTypes).single() as SdkTools
        assertEquals("2.3.4", tools.getMetadataByKey(ToolsKeys.SdkVersion))
        assertEquals(project, Core.analyticsProxy.stateManager.activeProject)
        assertEquals(identifiers, Core.analyticsProxy.deviceManager.initializeDeviceId(project))

        // Unlike startSdk, this does not reset Core.isInitialized, so the call reaches the
        // already-initialized path; draining the queue lets any queued work finish before the logs
        // are read.
        Core.initialize("app-key-2", DTDAnalyticsConfiguration(), context)
        drainQueue()
        assertTrue(logs().any { it.contains("SDK is already initialized") })
        // Still one project row, so app-key-2 was never stored.
        assertEquals(1, storedRows("projects", Project.columnsTypes).size)
    }

    @Test
    fun restartOverTheSameDatabaseFindsTheStoredState() {
        // A lambda, so each call reads all four tables again; the two snapshots are compared with
        // the row objects' equals.
        val storedState = {
            listOf("projects" to Project.columnsTypes, "users" to User.columnsTypes,
                "deviceIdentifiers" to DeviceIdentifiers.columnsTypes, "eltenixUuid" to ElteNixUuid.columnsTypes)
                .map { (table, columns) -> storedRows(table, columns) }
        }
        startSdk("app-key-1")
        val before = storedState()

        // startSdk clears isInitialized, so this run repeats the full start over the database file
        // the first run left.
        startSdk("app-key-1")

        assertEquals(before, storedState())
    }
}
