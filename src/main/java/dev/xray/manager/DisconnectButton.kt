/*
 * Renders a text button that disconnects through the handler built by disconnectOnClick.
 */
package dev.xray.manager

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun DisconnectButton(actions: ManagerActions) {
    TextButton(onClick = disconnectOnClick(actions)) { Text("Отключить") }
}
