/*
 * One polling round: status every time, history at most every 30 seconds while watched, and jobs
 * plus backups while any job is queued or running.
 */
package dev.xray.manager

import kotlin.jvm.internal.Ref

internal fun pollOnce(model: ManagerViewModel, lastHistory: Ref.LongRef) {
    model.loadStatus()
    if (model.watchingHistory &&
        model.elapsed() - lastHistory.element >= 30_000
    ) {
        lastHistory.element = model.elapsed()
        model.loadHistory(model.state.value.historyPeriod)
    }
    if (model.state.value.jobs.any { it.optString("status") in setOf("queued", "running") }) {
        model.loadJobs()
        model.loadBackups()
        // Inbounds and clients reload only when the jobs list, read again after loadJobs, holds no
        // queued or running entry.
        if (model.state.value.jobs.any { it.optString("status") in setOf("queued", "running") }) return
        model.loadInbounds()
        model.loadClients()
    }
}
