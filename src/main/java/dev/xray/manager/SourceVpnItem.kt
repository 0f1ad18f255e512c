package dev.xray.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Picking a different source also dispatches clearVpnPreview, so the preview made for the old
 * source is dropped. The editor opens with null when no profile matches sourceId.
 */
internal class SourceVpnItem(
    private val state: ManagerState,
    private val actions: ManagerActions,
    private val sourceId: MutableState<String>,
    private val pendingSourceId: MutableState<String>,
    private val sourceEditor: MutableState<ServerProfile?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The last two callbacks open the source editor: for a new server, or for the currently selected one.
        SourceVpnUi(state, actions, sourceId.value, { selectedId -> sourceId.value = selectedId; actions.dispatch("clearVpnPreview") }, { pendingSourceId.value = ""; sourceEditor.value = ServerProfile() }) { pendingSourceId.value = ""; sourceEditor.value = state.profiles.firstOrNull { profile -> profile.id == sourceId.value } }
    }
}
