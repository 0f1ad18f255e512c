/*
 * Renders the cancel button of a host-key prompt, which calls approveHostKey with false.
 */
package dev.xray.manager

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun RejectHostKeyButton(actions: ManagerActions) {
    TextButton(onClick = { actions.approveHostKey(false) }) { Text("Отмена") }
}
