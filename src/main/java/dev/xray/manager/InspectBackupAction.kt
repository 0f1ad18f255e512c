/*
 * Click handler that clears mode and then dispatches inspectStoredVpn for one stored backup,
 * passing its id in a JSON string.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class InspectBackupAction(
    private val actions: ManagerActions,
    private val backup: JSONObject,
    private val mode: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        mode.value = ""
        // getString throws JSONException when the backup has no id, so nothing is dispatched,
        // though mode is already cleared.
        actions.dispatch(
            "inspectStoredVpn",
            JSONObject().put("id", backup.getString("id")).toString(),
        )
    }
}
