/*
 * Puts the given inbound object itself, not a copy, into the editor state.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class InboundEditAction(
    private val inbound: JSONObject,
    private val editor: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        editor.value = inbound
    }
}
