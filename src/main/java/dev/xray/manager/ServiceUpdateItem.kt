/*
 * Places ServiceUpdateCard inside a UiCard as a lazy-list item, sharing the caller's updateState
 * so the card's button can set it.
 */
package dev.xray.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ServiceUpdateItem(
    private val state: ManagerState,
    private val updateState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        UiCard { ServiceUpdateCard(state, updateState)(this) }
    }
}
