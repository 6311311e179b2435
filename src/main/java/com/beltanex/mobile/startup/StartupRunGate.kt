/*
 * Tracks the newest startup run: each nextRunId call supersedes earlier ids, so isCurrent is true
 * only for the latest one.
 */
package com.beltanex.mobile.startup

class StartupRunGate {
    private var activeRunId: Long = 0

    fun nextRunId(): Long {
        activeRunId += 1
        return activeRunId
    }

    fun isCurrent(runId: Long): Boolean = runId == activeRunId

    val currentRunId: Long
        get() = activeRunId
}
