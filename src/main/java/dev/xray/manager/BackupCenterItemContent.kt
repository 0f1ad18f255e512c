/*
 * Renders one backup entry of a lazy list as a card. It casts the item at the given index to a
 * JSONObject and passes it to BackupCardContent, together with the shared manager state, the mode,
 * the actions, and the export dialog states.
 */
package dev.xray.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class BackupCenterItemContent(
    private val items: List<Any?>,
    private val state: ManagerState,
    private val mode: MutableState<String>,
    private val actions: ManagerActions,
    private val exportId: MutableState<String?>,
    private val exportOpen: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An item that is not a JSONObject throws ClassCastException here.
        val backup = items[index] as JSONObject
        UiCard {
            BackupCardContent(backup, state, mode, actions, exportId, exportOpen)(this)
        }
    }
}
