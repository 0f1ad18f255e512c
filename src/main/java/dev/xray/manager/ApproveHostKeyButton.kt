/*
 * Renders the confirm button of a host-key prompt, calling approveHostKey(true); its label depends
 * on prompt.changed.
 */
package dev.xray.manager

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun ApproveHostKeyButton(actions: ManagerActions, prompt: HostKeyPrompt) {
    TextButton(onClick = { actions.approveHostKey(true) }) {
        Text(if (prompt.changed) "Доверять новому ключу" else "Подтвердить")
    }
}
