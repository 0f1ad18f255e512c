/*
 * Wraps ImportVpnFileUi as a lazy-list item, forwarding manager state and actions and leaving the
 * item scope unused.
 */
package dev.xray.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ImportVpnFileItem(
    private val state: ManagerState,
    private val actions: ManagerActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ImportVpnFileUi(state, actions)
    }
}
