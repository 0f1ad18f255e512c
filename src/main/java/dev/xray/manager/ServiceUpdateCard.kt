/*
 * Shows a prompt to update the management service for portable backups; its button only sets the
 * shared updateState flag to true, leaving the owner of that flag to act on it.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ServiceUpdateCard(
    private val state: ManagerState,
    private val updateState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text("Для переносимых копий обновите службу управления", color = uiAmber, fontWeight = FontWeight.Bold)
        Text("Настройки VPN и клиенты сохраняются. Обновляется только служба Xray Manager на выбранном сервере.", Modifier.padding(top = 8.dp), color = uiMuted, fontSize = 12.sp)
        // The button is disabled while state.busy is true, so the flag cannot be raised while the
        // manager reports another operation in progress.
        TextButton(onClick = { updateState.value = true }, enabled = !state.busy) {
            Text("Установить перенос")
        }
    }
}
