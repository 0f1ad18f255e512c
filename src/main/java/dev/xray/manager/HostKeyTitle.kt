/*
 * Renders the title text for a host-key prompt.
 */
package dev.xray.manager

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun HostKeyTitle(prompt: HostKeyPrompt) {
    Text(
        when {
            prompt.changed -> "Ключ сервера изменился"
            prompt.purpose == "backupSource" -> "Проверка сервера-источника"
            else -> "Проверка сервера"
        },
    )
}
