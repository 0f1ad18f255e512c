/*
 * Opens the editor by storing this client in the shared editor state.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenEditorAction(
    private val client: JSONObject,
    private val editor: MutableState<JSONObject?>
) : () -> Unit {

    override fun invoke() {
        editor.value = client
    }
}
