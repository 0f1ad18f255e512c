/*
 * Adds or removes one client's id from the shared selection when its checkbox changes.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClientSelectionChange(
    private val client: JSONObject,
    private val selectedIds: MutableState<Set<String>>
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        // A new set is assigned, so Compose sees a changed value. Checking twice adds nothing.
        selectedIds.value =
                if (checked) selectedIds.value + client.optString("id") else selectedIds.value - client.optString("id")
    }
}
