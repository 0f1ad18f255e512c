package dev.xray.manager

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class InboundDeleteRequest(
    private val inbound: JSONObject,
    private val deleting: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        // Only records inbound in deleting; nothing is removed here.
        deleting.value = inbound
    }
}
