/*
 * Renders the backup and transfer section inside a column: a bold heading, a muted explanatory
 * paragraph and three full-width buttons. The export button opens the export with no backup id
 * chosen. Each import button dispatches "clearVpnPreview" and then switches the shared mode to
 * "file" or "server". Every button is disabled while state.busy is true.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns the three MutableState fields, and the button handlers here write them, so they
 * act as UI state shared with the rest of the screen.
 */
internal class BackupActionsContent(
    private val state: ManagerState,
    private val actions: ManagerActions,
    private val mode: MutableState<String>,
    private val exportId: MutableState<String?>,
    private val exportOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Text(
            "VPN можно перенести целиком",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Подключения, UUID, ключи, клиенты, лимиты и подписки. Защищённый файл открывается с вашим паролем на другом устройстве.",
            modifier = Modifier.padding(top = 8.dp),
            color = uiMuted,
            fontSize = 13.sp,
        )
        // Setting exportId to null marks this export as the current VPN rather than a stored
        // backup. It is cleared before exportOpen is raised, so an id left from an earlier choice
        // does not carry over.
        Button(
            onClick = {
                exportId.value = null
                exportOpen.value = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            enabled = !state.busy,
        ) { Text("Экспортировать текущий VPN") }
        // The preview is cleared first and mode changes after it. The server button below follows
        // the same order with "server".
        OutlinedButton(
            onClick = {
                actions.dispatch("clearVpnPreview")
                mode.value = "file"
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) { Text("Импортировать из файла") }
        OutlinedButton(
            onClick = {
                actions.dispatch("clearVpnPreview")
                mode.value = "server"
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy,
        ) { Text("Открыть с выбранного сервера") }
    }
}
