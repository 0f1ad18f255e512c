/*
 * Draws the host-key prompt icon: an amber warning when prompt.changed is true, otherwise a cyan
 * verified-user shield.
 */
package dev.xray.manager

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun HostKeyIcon(prompt: HostKeyPrompt) {
    Icon(
        imageVector = if (prompt.changed) Icons.Rounded.WarningAmber else Icons.Rounded.VerifiedUser,
        contentDescription = null,
        tint = if (prompt.changed) uiAmber else uiCyan,
    )
}
