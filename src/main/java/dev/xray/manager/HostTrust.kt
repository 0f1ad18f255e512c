package dev.xray.manager

// Хранилище доверенных отпечатков SSH-ключей серверов.
interface HostTrust {
    /**
     * Keyed by host and port together, so each port counts separately.
     */
    fun fingerprint(host: String, port: Int): String?
    fun trust(host: String, port: Int, fingerprint: String)
}
