/*
 * Closes the client's menu and records this client in deleting. Nothing is removed here.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class DeleteClientAction(
    private val client: JSONObject,
    private val menu: MutableState<Boolean>,
    private val deleting: MutableState<JSONObject?>
) : () -> Unit {

    override fun invoke() {
        menu.value = false
        deleting.value = client
    }
}
