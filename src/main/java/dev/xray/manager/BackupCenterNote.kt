/*
 * Shows a small muted line in the backup list that explains where the listed backups are kept.
 */
package dev.xray.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class BackupCenterNote(private val state: ManagerState) {
    @Composable
    fun LazyItemScope.Content() {
        // The "panel" backend gets the note about copies encrypted on the phone, and any other
        // backend value gets the note about copies stored on the server.
        androidx.compose.material3.Text(text = if (state.backend == "panel") "Копии базы 3x-UI зашифрованы на этом телефоне. Экспортируйте их в файл, чтобы сохранить после удаления приложения." else "Эти копии хранятся на сервере. Экспорт в файл позволяет восстановиться после его потери.",
                           color = uiMuted,
                           fontSize = 12.sp)
    }
}
