/*
 * Closes the menu and records this client in individualReset. No reset happens here, only the
 * choice of client.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ResetIndividualAction(
    private val client: JSONObject,
    private val menu: MutableState<Boolean>,
    private val individualReset: MutableState<JSONObject?>
) : () -> Unit {

    override fun invoke() {
        menu.value = false
        individualReset.value = client
    }
}
