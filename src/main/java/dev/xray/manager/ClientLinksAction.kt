/*
 * Opens sharing for one client and asks the manager for its links.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClientLinksAction(
    private val client: JSONObject,
    private val actions: ManagerActions,
    private val sharing: MutableState<JSONObject?>
) : () -> Unit {

    override fun invoke() {
        sharing.value = client
        // Only the client's id travels in the payload, wrapped as a JSON object.
        actions.dispatch("clientLinks", JSONObject().put("id", client.opt("id")).toString())
    }
}
