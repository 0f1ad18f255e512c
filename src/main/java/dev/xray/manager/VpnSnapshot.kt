/*
 * Pairs a kind label and raw bytes with optional JSON metadata, and fingerprints the bytes.
 */
package dev.xray.manager

import org.json.JSONObject

data class VpnSnapshot(
    val kind: String,
    val bytes: ByteArray,
    val info: JSONObject = JSONObject()
) {
    /**
     * Only the bytes feed VpnBackupCodec.sha256, so kind and info never change the fingerprint.
     */
    fun fingerprint(): String = VpnBackupCodec.sha256(bytes)
}
