/*
 * Labels the core install button as the verb followed by the version currently held in the shared
 * dialog state.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.VersionsButtonLabel(verb: String, coreDialogVersion: MutableState<String>) {
    Text("$verb ${coreDialogVersion.value}")
}
