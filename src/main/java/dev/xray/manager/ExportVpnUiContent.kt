/*
 * Draws the button that starts a VPN backup export. Each click validates the password fields,
 * writes the result into error, and launches the save-file picker with a dated file name only when
 * that message is blank.
 */
package dev.xray.manager

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

internal class ExportVpnUiContent(
    private val save: ManagedActivityResultLauncher<String, Uri>,
    private val state: ManagerState,
    private val ticket: SaveTicket,
    private val pass: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val error: MutableState<String>
) {
    @Composable
    fun Content() {
        val onClick = remember(save) {
            {
                // The checks run in order, so a password under 12 characters reports the length
                // error even when the confirmation also differs; a blank message means both checks
                // passed.
                error.value = when {
                    pass.value.length < 12 -> "Минимум 12 символов"
                    pass.value != confirmation.value -> "Пароли не совпадают"
                    else -> ""
                }
                if (error.value.isBlank())
                    save.launch("xray-vpn-${LocalDate.now()}.xraybackup")
            }
        }
        // The button stays disabled while the manager is busy or a save ticket is still pending.
        TextButton(onClick = onClick,
            enabled = !state.busy && !ticket.pending,
        ) {
            Text("Создать файл")
        }
    }
}
