/*
 * Click handler that opens export for one stored backup by writing its id to exportId and then
 * setting exportOpen.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenExportAction(
    private val backup: JSONObject,
    private val exportId: MutableState<String?>,
    private val exportOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // getString throws JSONException when the id is missing, so exportOpen is never set.
        exportId.value = backup.getString("id")
        exportOpen.value = true
    }
}
