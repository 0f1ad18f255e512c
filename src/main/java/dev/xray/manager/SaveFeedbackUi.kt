/*
 * Links ManagerState to a SaveTicket in Compose. The effect re-runs observe when completion, busy,
 * error or pending changes, then calls the latest onSaved on a match.
 */
package dev.xray.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/** Returns a ticket that calls onSaved once the matching save has completed. */
@Composable
fun rememberConfirmedSave(state: ManagerState, action: String, id: String, onSaved: () -> Unit): SaveTicket {
    // Keyed on action and id, so a new pair gets a fresh ticket.
    val ticket = remember(action, id) { SaveTicket() }
    val currentSaved = rememberUpdatedState(onSaved)
    LaunchedEffect(
        state.completionSequence,
        state.completedAction,
        state.completedId,
        state.busy,
        state.error,
        ticket.pending,
    ) { if (ticket.observe(state, action, id)) currentSaved.value() }
    return ticket
}
