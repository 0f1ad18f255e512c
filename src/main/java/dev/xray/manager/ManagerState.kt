/*
 * Holds one read-only snapshot of the manager's state: the server profiles and which one is
 * selected, connection and busy flags, server data kept as raw JSON or text, lock settings, and
 * the outcome of the last action. Every field is a val, so any change means building a new
 * instance, for example with copy. The defaults describe a disconnected start with nothing loaded.
 */
package dev.xray.manager

import org.json.JSONObject

/**
 * Default expressions run anew for each construction that omits them. historyEnd thus takes the
 * current Unix time in seconds, while copy keeps the existing value.
 */
data class ManagerState(
    val profiles: List<ServerProfile> = emptyList(),
    val selectedId: String? = null,
    val connection: String = "disconnected",
    val backend: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val hostKey: HostKeyPrompt? = null,
    val agentMissing: Boolean = false,
    val status: JSONObject? = null,
    val capabilities: JSONObject = JSONObject(),
    val inbounds: List<JSONObject> = emptyList(),
    val clients: List<JSONObject> = emptyList(),
    val history: List<JSONObject> = emptyList(),
    val historyError: String? = null,
    val historyEnd: Long = System.currentTimeMillis() / 1000,
    val historyPeriod: String = "1h",
    val logs: String = "",
    val config: String = "",
    val revision: String = "",
    val settings: String = "{}",
    val subscriptions: JSONObject? = null,
    val subscriptionRestartPending: Boolean = false,
    val versions: List<String> = emptyList(),
    val backups: List<JSONObject> = emptyList(),
    val jobs: List<JSONObject> = emptyList(),
    val locked: Boolean = false,
    val lockEnabled: Boolean = false,
    val lockDelaySeconds: Int = 0,
    val advancedResult: String = "",
    val exportedProfiles: String = "",
    val generatedKeys: JSONObject = JSONObject(),
    val certificates: JSONObject = JSONObject(),
    val otpRequired: Boolean = false,
    val apiSchema: JSONObject = JSONObject(),
    val completedAction: String = "",
    val completedId: String = "",
    val completionSequence: Long = 0L,
    val vpnPreview: JSONObject? = null,
    val sourceOtpRequired: Boolean = false
) {
    // Found on every read by the first profile whose id equals selectedId. It follows changes to
    // profiles, and is null when no id matches.
    val selected: ServerProfile?
        get() = profiles.firstOrNull { it.id == selectedId }
}
