/*
 * Talks to a standalone management service through HttpEndpoint, unwrapping its ok/data/error
 * envelope into the data or an ApiFailure. VPN restores take two steps: previewVpnRestore
 * validates or stages a snapshot and returns a preview whose revision fields applyVpnRestore sends
 * back. Plain xray-config snapshots are written with PUT config, while other snapshots are
 * uploaded as a zip and restored by a job.
 */
package dev.xray.manager

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal class AgentBackend(private val endpoint: HttpEndpoint) : Backend {
    override val kind: String = "standalone"

    override fun call(method: String, path: String, payload: JSONObject?): Any {
        val response = endpoint.request(method, path.trimStart(*charArrayOf()), payload)
        val envelope = response as? JSONObject ?: throw ApiFailure(502, "Неверный ответ управляющей службы")
        if (!envelope.optBoolean("ok")) {
            throw ApiFailure(400, envelope.optJSONObject("error")?.optString("message") ?: "Служба отклонила операцию")
        }
        val data = envelope.opt("data")
        // Absent or JSON null data becomes an empty object, so callers that cast the result to
        // JSONObject do not fail.
        return if (data == null || data == JSONObject.NULL) JSONObject() else data
    }

    override fun exportVpnBackup(id: String?): VpnSnapshot {
        // A non-null id becomes an encoded extra path segment; a null id requests
        // "v1/backup/export".
        val query = id?.let { "/" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        val bytes = endpoint.raw("GET", "v1/backup/export$query")
        return VpnSnapshot(kind, bytes, JSONObject().put("createdAt", System.currentTimeMillis()))
    }

    override fun previewVpnRestore(snapshot: VpnSnapshot): JSONObject {
        VpnBackupCodec.assertCompatible(snapshot, kind)
        // The config is validated first, and the current revision is returned so the later PUT can
        // send it back.
        if (snapshot.kind == "xray-config") {
            val config = JSONObject(snapshot.bytes.toString(Charsets.UTF_8))
            call("POST", "config/validate", JSONObject().put("config", config))
            val current = call("GET", "config") as JSONObject
            // An inbound without settings.clients counts as 0, so inbounds with 3 clients and none
            // give 3.
            val clients = config.objects("inbounds").sumOf { inbound ->
                inbound.optJSONObject("settings")?.optJSONArray("clients")?.length() ?: 0
            }
            return JSONObject()
                .put("revision", current.getString("revision"))
                .put("summary", JSONObject()
                    .put("inbounds", config.objects("inbounds").size)
                    .put("clients", clients)
                    .put("kind", "xray-config")
                    .put("warnings", JSONArray(listOf("JSON не содержит лимитов, статистики и идентификаторов подписок панели. Метаданные совпадающих клиентов получателя сохраняются."))))
        }
        // Staging returns its own envelope; its data must carry backupId and targetRevision, which
        // applyVpnRestore reads.
        val raw = endpoint.raw("POST", "v1/backup/stage", snapshot.bytes.toRequestBody("application/zip".toMediaType()))
        val envelope = JSONObject(raw.toString(Charsets.UTF_8))
        if (!envelope.optBoolean("ok")) {
            throw ApiFailure(422, envelope.optJSONObject("error")?.optString("message") ?: "Копия не прошла проверку")
        }
        return envelope.getJSONObject("data")
    }

    override fun applyVpnRestore(snapshot: VpnSnapshot, preview: JSONObject): JSONObject {
        VpnBackupCodec.assertCompatible(snapshot, kind)
        if (snapshot.kind == "xray-config") {
            return call("PUT", "config", JSONObject()
                .put("config", JSONObject(snapshot.bytes.toString(Charsets.UTF_8)))
                .put("revision", preview.getString("revision"))
                .put("apply", true)) as JSONObject
        }
        // The restore runs as a job, and expectedRevision comes from the staged preview.
        return call("POST", "jobs", JSONObject()
            .put("type", "restore")
            .put("backupId", preview.getString("backupId"))
            .put("expectedRevision", preview.getString("targetRevision"))) as JSONObject
    }
}
