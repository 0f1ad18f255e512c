/*
 * Loads a modified duplicate of an inbound into the editor state.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class InboundCopyAction(
    private val inbound: JSONObject,
    private val editor: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        // Reparsing the serialized text yields an independent deep copy.
        val copy = JSONObject(inbound.toString())
        copy.remove("id")
        copy.put("tag", copy.optString("tag") + "-copy")
        editor.value = copy
    }
}
