/*
 * Points the editor state at the given inbound object itself when invoked, rather than at a
 * duplicate.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class InboundEditorReset(
    private val inbound: JSONObject,
    private val editorDelegate: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        editorDelegate.value = inbound
    }
}
