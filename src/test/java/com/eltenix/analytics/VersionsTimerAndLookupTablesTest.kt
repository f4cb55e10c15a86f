/*
 * Plain JVM tests of three small pieces. They check the field order of the Versions JSON and which
 * fields it leaves out, that CustomTimerTask runs only the most recent launched task and that
 * stopTask cancels a pending one, and that the lookup tables map their known codes and throw on
 * any other.
 */
package com.eltenix.analytics

import com.eltenix.analytics.internal.backend.Versions
import com.eltenix.analytics.internal.services.abtests.CustomTimerTask
import lookup.IntTable
import lookup.OperatorLabels
import lookup.ProviderNames
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class VersionsTimerAndLookupTablesTest {

    @Test
    fun versionsJsonKeepsFieldOrderAndLeavesOutUnsetVersions() {
        val versions = Versions("2.3.4", 1L, appVersion = "1.4")
        // sbsConfigVersion is written as 0 even though it was never set, while excludeVersion and
        // configVersion are absent until they are assigned.
        assertEquals("""{"sdkVersion":"2.3.4","sdkCodeVersion":1,"appVersion":"1.4","sbsConfigVersion":0}""", versions.json)

        // Once set, excludeVersion appears between appVersion and sbsConfigVersion and
        // configVersion appears last, so the output order is fixed rather than the order of
        // assignment.
        versions.excludeVersion = 5L
        versions.configVersion = 7L
        assertEquals(
            """{"sdkVersion":"2.3.4","sdkCodeVersion":1,"appVersion":"1.4","excludeVersion":5,"sbsConfigVersion":0,"configVersion":7}""",
            versions.json
        )
    }

    @Test
    fun onlyTheLatestTimerLaunchFiresAndStopEndsTheTimeout() {
        val timer = CustomTimerTask(0.2)
        // No timeout is valid before the first launch.
        assertFalse(timer.isTimeoutValid())
        val fired = mutableListOf<Int>()
        val latch = CountDownLatch(1)
        timer.launchTask { fired.add(1) }
        // The second launch replaces the first, so only task 2 is expected to run.
        timer.launchTask { fired.add(2); latch.countDown() }
        assertTrue(timer.isTimeoutValid())

        assertTrue(latch.await(5, TimeUnit.SECONDS))
        // The extra wait gives a cancelled first task time to fire late; the list still holding
        // only 2 shows it never ran.
        Thread.sleep(300)
        assertEquals(listOf(2), fired)
        timer.launchTask { fired.add(3) }
        // Stopping before the timeout expires means task 3 never runs and the timeout is no longer
        // valid.
        timer.stopTask()
        assertFalse(timer.isTimeoutValid())
        Thread.sleep(300)
        assertEquals(listOf(2), fired)
    }

    @Test
    fun lookupTablesMapKnownCodesAndThrowOnOthers() {
        assertEquals(listOf("IN", "NOT IN", "<", ">", "==", "!=", ">=", "<=", "boolean"), (1..9).map { OperatorLabels.operatorName(it) })
        assertEquals(listOf("di", "backend", "pl"), (1..3).map { ProviderNames.providerName(it) })
        assertArrayEquals(intArrayOf(1, 2, 3), IntTable.copyFirst(3))

        // An unknown code throws rather than returning null, for operators above 9 and for
        // provider 0.
        assertThrows(NullPointerException::class.java) { OperatorLabels.operatorName(10) }
        assertThrows(NullPointerException::class.java) { ProviderNames.providerName(0) }
        // Asking for more elements than the table holds throws instead of padding the result.
        assertThrows(IndexOutOfBoundsException::class.java) { IntTable.copyFirst(10) }
    }
}
