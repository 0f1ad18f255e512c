package dev.xray.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

interface ManagerActions {
    val state: StateFlow<ManagerState>
    fun dispatch(action: String, payload: String = "{}")
    fun approveHostKey(accept: Boolean)
    fun disconnect()
    fun saveProfile(profile: ServerProfile)
    fun removeProfile(id: String)
    fun connect(id: String)
    fun clearMessage()
    /**
     * Default does nothing, so implementers may ignore history visibility changes.
     */
    fun watchHistory(visible: Boolean) {}
    fun openShare(client: JSONObject, sharing: MutableState<JSONObject?>) = ClientLinksAction(client, this, sharing)()
    // A copy is sent, so the inbound held in the state is not changed before the server answers.
    fun setInboundEnabled(inbound: JSONObject, enabled: Boolean) =
        dispatch("saveInbound", JSONObject(inbound.toString()).put("enabled", enabled).toString())
}
