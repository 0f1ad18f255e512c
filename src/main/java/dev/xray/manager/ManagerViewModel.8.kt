package dev.xray.manager

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ManagerViewModel(
    application: Application,
    private val elapsed: () -> Long = { SystemClock.elapsedRealtime() }
) : AndroidViewModel(application), ManagerActions {
    private val mutable = MutableStateFlow(ManagerState())
    override val state = mutable.asStateFlow()

    private var transport: SshTransport? = null
    private val mutex = Mutex()

    private var foreground = false
    private var unifiedMode = false
    private var polling: Job? = null
    private var lockTimer: Job? = null
    private var lastInteraction = 0L
    private var pendingAutoConnect: String? = null

    private fun startPolling() {
        polling?.cancel()
        polling = viewModelScope.launch {
            var lastPoll = 0L
            while (isActive) {
                delay(5_000)
                if (foreground && !state.value.locked && state.value.connection == "connected" && !state.value.busy) {
                    mutex.withLock {
                        try {
                            withContext(Dispatchers.IO) { lastPoll = pollDevices(lastPoll) }
                        } catch (_: Exception) {
                            // Keep the last status but mark it as stale.
                            mutable.update { c -> c.copy(status = c.status?.let { s -> JSONObject(s.toString()).put("stale", true) }) }
                        }
                    }
                }
            }
        }
    }

    private fun autoConnectIfReady() {
        if (unifiedMode) return; val id = pendingAutoConnect ?: return
        if (!foreground || state.value.locked || state.value.busy) return
        // The pending id is cleared before the connection check, so it gets one attempt; if the
        // app is locked or backgrounded when the operation runs, the id is queued again.
        pendingAutoConnect = null; if (state.value.connection != "disconnected") return
        if (state.value.profiles.none { profile -> profile.id == id }) return; runOperation { if (foreground && !state.value.locked) connectInternal(id) else pendingAutoConnect = id }
    }

    fun screenOff() {
        lockTimer?.cancel(); if (state.value.lockEnabled) mutable.update { s -> s.copy(locked = true) }
    }

    // A zero delay never expires by time.
    private fun expired() = state.value.lockDelaySeconds > 0 && (elapsed() - lastInteraction) >= state.value.lockDelaySeconds * 1000L

    private fun scheduleLock() {
        lockTimer?.cancel(); val seconds = state.value.lockDelaySeconds
        if (state.value.lockEnabled && !state.value.locked && seconds > 0) lockTimer = viewModelScope.launch {
            // Re-checks after each wait because userInteraction may have moved lastInteraction.
            // With a 30 s delay and the last interaction 10 s ago, it waits 20_000 ms; the 1 ms
            // floor stops a zero or negative wait.
            while (!expired()) delay((seconds * 1000L - (elapsed() - lastInteraction)).coerceAtLeast(1L)); screenOff()
        }
    }

    fun userInteraction() {
        // A touch after the delay has run out locks instead of restarting the clock.
        if (state.value.lockEnabled && !state.value.locked) if (expired()) screenOff() else lastInteraction = elapsed()
    }

    fun foreground(value: Boolean) {
        foreground = value
        // With a zero delay, leaving the foreground locks at once; returning after the delay has
        // run out also locks.
        if (state.value.lockEnabled && ((!value && state.value.lockDelaySeconds == 0) || expired())) screenOff()
        if (value) {
            scheduleLock()
            autoConnectIfReady()
        }
    }

    fun unlock() {
        // The clock is reset before rescheduling, so the new timer starts a full delay.
        lastInteraction = elapsed(); mutable.update { s -> s.copy(locked = false) }; scheduleLock(); autoConnectIfReady()
    }

    override fun clearMessage() = mutable.update { s -> s.copy(message = null, error = null) }
    override fun onCleared() {
        polling?.cancel(); transport?.close(); super.onCleared()
    }

    private data class SourceRequest(val profile: ServerProfile, val target: ServerProfile, val configPath: String?)
}
