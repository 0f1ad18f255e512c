/*
 * Shows one stored backup, held as a JSON object, as a formatted creation time, a size and id
 * line, and a row of two text buttons. The export and inspect handlers are action objects built
 * from the backup and the shared states. Each is kept with remember, so the same instance survives
 * recompositions until one of its keys changes. Both buttons are disabled while state.busy is
 * true.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Card body for one stored backup: date, size and id, with export and inspect buttons.
internal class BackupCardContent(
    private val backup: JSONObject,
    private val state: ManagerState,
    private val mode: MutableState<String>,
    private val actions: ManagerActions,
    private val exportId: MutableState<String?>,
    private val exportOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // createdAt and size are read with number and formatted by timestamp and bytes.
        Text(timestamp(backup.number("createdAt")), fontWeight = FontWeight.Medium)
        // optString gives an empty string rather than throwing when id is absent.
        Text(
            "${bytes(backup.number("size"))} · ${backup.optString("id")}",
            modifier = Modifier.padding(top = 6.dp),
            color = uiMuted,
            fontSize = 11.sp,
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The only remember key is backup, so this action is rebuilt only when a different
            // backup object arrives.
            TextButton(
                onClick = remember(backup) { OpenExportAction(backup, exportId, exportOpen) },
                enabled = !state.busy,
            ) { Text("Экспорт") }
            // This action is rebuilt when mode, actions or backup changes.
            TextButton(
                onClick = remember(mode, actions, backup) { InspectBackupAction(actions, backup, mode) },
                enabled = !state.busy,
            ) { Text("Проверить") }
        }
    }
}
