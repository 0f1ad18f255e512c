/*
 * Shows snackbars held by the given SnackbarHostState as a callable composable object; messages
 * reach the screen through that shared state.
 */
package dev.xray.manager

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class AppUiSnackbar(private val snackbar: SnackbarHostState) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            SnackbarHost(hostState = snackbar)
    }
}
