package dev.xray.manager

import kotlinx.coroutines.flow.StateFlow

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
}
