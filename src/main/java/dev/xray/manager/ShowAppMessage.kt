/*
 * Shows the state's pending error or notice in a snackbar, suspends until it closes, then clears
 * it through actions.
 */
package dev.xray.manager

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

suspend fun showAppMessage(
    state: ManagerState,
    snackbar: SnackbarHostState,
    clipboard: ClipboardManager,
    actions: ManagerActions,
) {
    // An error is shown instead of a notice whenever error is non-null.
    val message = state.error ?: state.notice
    if (message.isNullOrBlank()) return
    val isError = state.error != null
    val result = snackbar.showSnackbar(
        message = message,
        actionLabel = if (isError) "Скопировать" else null,
        withDismissAction = isError,
        duration = if (isError) SnackbarDuration.Indefinite else SnackbarDuration.Short,
    )
    // Only errors get the copy action, so only they can reach ActionPerformed and copy the text.
    if (result == SnackbarResult.ActionPerformed) {
        clipboard.setText(AnnotatedString(message))
    }
    actions.clearMessage()
}
