/*
 * Shows the prompt's fingerprint in small cyan monospace text, so its characters line up for
 * comparison.
 */
package dev.xray.manager

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
fun HostKeyFingerprint(prompt: HostKeyPrompt) {
    Text(
        prompt.fingerprint,
        color = uiCyan,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
    )
}
