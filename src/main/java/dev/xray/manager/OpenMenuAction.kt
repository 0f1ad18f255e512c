/*
 * Shows a menu by setting its shared visibility flag true.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        menu.value = true
    }
}
