package dev.xray.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tracks one pending save against the completion sequence recorded at its start. */
class SaveTicket {
    private var baseline = -1L
    var pending by mutableStateOf(false)
        private set
    var failure by mutableStateOf<String?>(null)
        private set

    fun begin(sequence: Long) {
        baseline = sequence
        pending = true
        // Clears the previous failure.
        failure = null
    }

    fun observe(state: ManagerState, action: String, id: String): Boolean {
        if (!pending) return false
        // Strictly greater: after begin(5), only sequence 6 or later counts. A completion recorded
        // before begin is not taken as this save's.
        if (
            state.completionSequence > baseline &&
            state.completedAction == action &&
            state.completedId == id
        ) {
            pending = false
            return true
        }
        // An error once work is no longer busy ends the wait as a failure.
        if (!state.busy && state.error != null) {
            failure = state.error
            pending = false
        }
        return false
    }
}
