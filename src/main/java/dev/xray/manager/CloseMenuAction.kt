/*
 * Hides a menu by clearing its shared visibility flag.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        menu.value = false
    }
}
