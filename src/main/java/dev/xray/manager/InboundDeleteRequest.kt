/*
 * Marks an inbound as pending deletion when invoked, by storing that same object in the shared
 * deleting state.
 */
package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class InboundDeleteRequest(
    private val inbound: JSONObject,
    private val deletingDelegate: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        deletingDelegate.value = inbound
    }
}
