/*
 * Wraps BackupActionsContent in a UiCard so the backup actions become one lazy-list item, passing
 * all state through unchanged.
 */
package dev.xray.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BackupActionsItem(
    private val state: ManagerState,
    private val actions: ManagerActions,
    private val mode: MutableState<String>,
    private val exportId: MutableState<String?>,
    private val exportOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // A fresh content object is built on each recomposition and invoked with the card's
        // receiver as its column scope.
        UiCard { BackupActionsContent(state, actions, mode, exportId, exportOpen)(this) }
    }
}
