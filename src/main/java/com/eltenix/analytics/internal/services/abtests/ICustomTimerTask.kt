/*
 * Declares a timed task: a hold time, a launch that takes a stop callback, a timeout check and a
 * stop.
 */
package com.eltenix.analytics.internal.services.abtests

interface ICustomTimerTask {
    val holdUpTime: Double
    fun launchTask(stopTimer: () -> Unit)
    fun isTimeoutValid(): Boolean
    fun stopTask()
}
