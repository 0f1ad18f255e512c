/*
 * Opens subscription sharing for one client.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SubscriptionSharingAction(
    private val client: JSONObject,
    private val sharing: MutableState<JSONObject?>
) : () -> Unit {

    override fun invoke() {
        // Copying via a JSON string keeps the _subscription flag off the original client.
        sharing.value = JSONObject(client.toString()).put("_subscription", true)
    }
}
