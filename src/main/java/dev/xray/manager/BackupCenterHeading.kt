/*
 * Renders the backup list's heading, showing the selected server's name as the recipient and a
 * Создать action that dispatches "backup".
 */
package dev.xray.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BackupCenterHeading(
    private val state: ManagerState,
    private val actions: ManagerActions,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        PageHeading(
            title = "Копии и перенос VPN",
            subtitle = "Получатель: ${state.selected?.name}",
            action = "Создать",
            onAction = { actions.dispatch("backup") },
        )
    }
}
