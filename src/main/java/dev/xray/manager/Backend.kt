/*
 * Abstracts a management backend whose call returns response data; the VPN backup operations fail
 * with status 501 unless overridden.
 */
package dev.xray.manager

import org.json.JSONObject

interface Backend {
    val kind: String
    fun call(method: String, path: String, payload: JSONObject? = null): Any
    fun exportVpnBackup(id: String? = null): VpnSnapshot = throw ApiFailure(501, "Экспорт VPN не поддерживается")
    fun previewVpnRestore(snapshot: VpnSnapshot): JSONObject = throw ApiFailure(501, "Импорт VPN не поддерживается")
    fun applyVpnRestore(snapshot: VpnSnapshot, preview: JSONObject): JSONObject = throw ApiFailure(501, "Импорт VPN не поддерживается")
}
