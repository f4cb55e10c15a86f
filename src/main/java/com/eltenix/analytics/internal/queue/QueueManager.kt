package com.eltenix.analytics.internal.queue

import java.util.concurrent.Executors

/**
 * The incoming queue: one background thread that runs its tasks in order. A task may queue more.
 */
internal object QueueManager {
    private val incoming = Executors.newSingleThreadExecutor()

    fun runIncoming(task: Runnable) {
        incoming.execute(task)
    }
}
