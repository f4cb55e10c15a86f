package com.eltenix.analytics

import android.app.Application
import com.eltenix.analytics.external.analytics.DTDAnalyticsConfiguration
import com.eltenix.analytics.internal.core.Core
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.storage.Database
import com.eltenix.analytics.internal.storage.Repository
import com.eltenix.google.GoogleAdvertising
import database.ColumnDefinition
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Core is one object per class loader, so every test starts it anew.

internal val context: Application get() = RuntimeEnvironment.getApplication()

internal fun startSdk(appKey: String = "app-key-1", coppaCompliant: Boolean = false) {
    Core.isInitialized = false
    Core.coppaCompliant = coppaCompliant
    Core.initialize(appKey, DTDAnalyticsConfiguration(), context)
    drainQueue()
}

/** Waits for the incoming queue, tasks that queue more included. */
internal fun drainQueue() = repeat(3) {
    val latch = CountDownLatch(1)
    QueueManager.runIncoming { latch.countDown() }
    assertTrue(latch.await(10, TimeUnit.SECONDS))
}

internal fun logs(): List<String> = ShadowLog.getLogsForTag("EltenixAnalytics").map { it.msg }

/** The table's rows as a new repository over the SDK's database file reads them. */
internal fun storedRows(table: String, columns: List<ColumnDefinition>) =
    Database(context).use { Repository(table, it).getAll(columns) }

internal fun resetAdvertisingId(id: String? = null) {
    GoogleAdvertising.advertisingId = id
}
