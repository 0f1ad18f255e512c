package dev.xray.manager

/**
 * Raised inside HostKeyRequired; purpose defaults to "connect".
 */
data class HostKeyPrompt(
    val serverId: String,
    val host: String,
    val fingerprint: String,
    // true — отпечаток не совпал с ранее сохранённым.
    val changed: Boolean,
    val purpose: String = "connect",
)
