/*
 * Runs a callback once after holdUpTime seconds and reports whether that window is still open.
 * Each launch replaces the previous timer, and stopTask clears the timer and the window.
 */
package com.eltenix.analytics.internal.services.abtests

import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class CustomTimerTask(override val holdUpTime: Double): ICustomTimerTask {

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private var lastLaunchTime: Long? = null

    override fun launchTask(stopTimer: () -> Unit) {
        // Cancelling first means only the latest launch calls stopTimer, and ends the earlier
        // launch's timer thread.
        timerTask?.cancel()
        timer?.cancel()
        timerTask = null
        val timer = Timer().also { this.timer = it }
        // holdUpTime is in seconds, so 1.5 schedules stopTimer after 1500 ms.
        timerTask = timer.schedule((holdUpTime * 1000).toLong()) {
            stopTimer()
        }
        lastLaunchTime = System.currentTimeMillis()
    }

    /**
     * False before any launch and after stopTask; otherwise it depends only on elapsed time.
     */
    override fun isTimeoutValid(): Boolean {
        return lastLaunchTime?.let {
            System.currentTimeMillis() - it < (holdUpTime * 1000).toLong()
        } ?: false
    }

    override fun stopTask() {
        timerTask?.cancel()
        timer?.cancel()
        timerTask = null
        timer = null
        lastLaunchTime = null
    }
}
