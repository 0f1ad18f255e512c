/*
 * Adapts a remote VPN management panel's HTTP API to the app's Backend interface. `call` matches a
 * method and route pair to a handler, and the handlers turn panel JSON into the app's normalized
 * inbound, client, status and history objects and back. `login` should run first. It sets the
 * `modernClients` and `readOnly` flags, which choose between per-client and per-inbound panel
 * endpoints and decide which writes are allowed. `inbounds()` and `clients()` refill caches that
 * `saveClient`, `deleteClient`, `resetClient` and `clientLinks` read, so clients must be listed
 * before they are edited. Database backups, the job log and a 30-day metric history are sealed
 * with `vault` and kept as files in a folder for each profile.
 */
package dev.xray.manager

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID

/**
 * `backupDirectory` overrides the default folder. `context` is only dereferenced when
 * `backupDirectory` is null, and `requireNotNull` then throws if it is also null.
 */
internal class PanelBackend(
    private val endpoint: HttpEndpoint,
    private val profile: ServerProfile,
    context: Context?,
    private val vault: SecretProtector,
    backupDirectory: File? = null,
) : Backend {
    /**
     * This kind is stamped into exported snapshots and checked by
     * `VpnBackupCodec.assertCompatible` before a preview or restore.
     */
    override val kind = "panel"
    private var modernPaths = true
    private var modernClients = false
    /**
     * This is set when `clients/list` answers 403. It turns off client, quota, expiry and geo
     * capabilities, and blocks subscription changes and geo updates.
     */
    private var readOnly = false
    /**
     * This is read from `server/status` during `login`. It is written into exported snapshots and
     * compared against a backup's version in `previewVpnRestore`.
     */
    private var panelVersion = ""
    /**
     * Client subscription URLs are built from this profile. It stays equal to the constructor
     * profile until `subscriptionSettings` first reads the panel settings and replaces it.
     */
    private var subscriptionProfile = profile
    /**
     * This holds the last normalized list from `inbounds()`. `saveClient` reuses it to look up
     * protocols and only refetches when it is empty.
     */
    private var inboundCache: List<JSONObject> = emptyList()
    /**
     * This holds the last list built by `clients()`. Client lookups by composite id search it
     * first, and `saveClient` and `clientLinks` search only it.
     */
    private var clientCache: List<JSONObject> = emptyList()
    /**
     * This is filled only by `GET schema`. Until then `advanced` cannot consult the schema and
     * relies on its fixed form-route list and the caller's encoding.
     */
    private var schemaCache: JSONObject? = null
    /**
     * Status samples taken during this process are kept here in arrival order. `status` caps the
     * list at 2000 by dropping the oldest, and `history` merges the samples into remote series.
     */
    private val recent = mutableListOf<JSONObject>()
    /**
     * By default this is `noBackupFilesDir/panel-backups/<profile id>`. It is created at
     * construction, so every later file write assumes the folder exists.
     */
    private val backupFolder = (backupDirectory ?: File(requireNotNull(context).noBackupFilesDir, "panel-backups/${profile.id}")).apply {
        mkdirs()
    }
    /**
     * The name hashes host, port, panel port and base path joined with "|". Changing any of these
     * in the profile makes the backend read and write a different history file in the same folder.
     */
    private val historyFile = File(backupFolder, "history-" + digest(listOf(profile.host, profile.port, profile.panelPort, profile.panelBasePath).joinToString("|")) + ".aes")
    // Stored samples are keyed by their 3-hour slot.
    private val monthSamples = sortedMapOf<Long, JSONObject>().apply {
        // On load, a later sample in the same slot overwrites an earlier one. For example,
        // timestamps 10_800 and 12_000 both map to slot 1. A failure to decrypt or parse is
        // swallowed and leaves the map empty.
        if (historyFile.isFile) runCatching {
            val array = JSONArray(vault.open(historyFile.readBytes()).toString(Charsets.UTF_8))
            for (index in 0 until array.length()) array.optJSONObject(index)?.let { put(it.optLong("timestamp") / 10_800, it) }
        }
    }
    /**
     * A job still marked running in the stored file was cut off by the previous process, so it
     * becomes "unknown". For update jobs, `reconcileJobs` can later resolve that status. Any read
     * or parse failure yields an empty list.
     */
    private val jobs = runCatching {
        val file = File(backupFolder, "jobs.aes")
        if (!file.exists()) mutableListOf<JSONObject>() else {
            val array = JSONArray(vault.open(file.readBytes()).toString(Charsets.UTF_8))
            (0 until array.length()).map { index ->
                array.getJSONObject(index).also { job ->
                    if (job.optString("status") == "running") job.put("status", "unknown").put("message", "Соединение прервано. Результат проверяется по состоянию панели.")
                }
            }.toMutableList()
        }
    }.getOrDefault(mutableListOf())

    /**
     * With a panel token, the credential login and CSRF steps are skipped entirely. Otherwise both
     * username and password are required. The CSRF token is requested before the login POST and
     * again after it, and the second value replaces the first. A rejected login surfaces as the
     * ApiFailure from `unwrap`.
     */
    fun login(twoFactorCode: String = "") {
        if (profile.panelToken.isBlank()) {
            if (profile.panelUsername.isBlank() || profile.panelPassword.isEmpty()) {
                throw IllegalArgumentException("Обнаружена 3x-UI. Добавьте логин/пароль панели или API-токен в настройки сервера. SSH-пароль и пароль панели учитываются отдельно.")
            }
            // A 404 means the panel has no CSRF token endpoint.
            try {
                endpoint.setCsrf((endpoint.request("GET", "csrf-token") as JSONObject).optString("obj"))
            } catch (failure: ApiFailure) {
                if (failure.status != 404) throw failure
            }
            unwrap(endpoint.request("POST", "login", form = mapOf("username" to profile.panelUsername, "password" to profile.panelPassword, "twoFactorCode" to twoFactorCode)))
            try {
                endpoint.setCsrf((endpoint.request("GET", "csrf-token") as JSONObject).optString("obj"))
            } catch (failure: ApiFailure) {
                if (failure.status != 404) throw failure
            }
        }
        // If the status body is not a JSON object, the version falls back to an empty string and
        // `previewVpnRestore` skips its version check.
        panelVersion = (api("GET", "server/status") as? JSONObject)?.optString("panelVersion") ?: ""
        try {
            // `clients/list` works as a capability probe. Success enables per-client endpoints,
            // 403 marks the session read-only, 404 leaves legacy per-inbound mode, and any other
            // failure aborts `login`.
            api("GET", "clients/list")
            modernClients = true
        } catch (failure: ApiFailure) {
            if (failure.status == 403) readOnly = true else if (failure.status != 404) throw failure
        }
    }

    /**
     * Non-object responses, such as arrays or strings, pass through unchanged, and objects without
     * a `success` field are returned as they are. `success: false` becomes ApiFailure 400 carrying
     * the panel's `msg`. On success the `obj` payload is returned, and a missing or JSON-null
     * `obj` becomes an empty object, so `{"success":true,"obj":null}` yields `{}`.
     */
    private fun unwrap(raw: Any): Any {
        val json = raw as? JSONObject ?: return raw
        if (!json.has("success")) return json
        if (json.has("success") && !json.optBoolean("success")) {
            throw ApiFailure(400, json.optString("msg", "Панель отклонила операцию"))
        }
        val value = json.opt("obj")
        return if (value == null || value == JSONObject.NULL) JSONObject() else value
    }

    /**
     * Every route handled here lives under `panel/api/`. The response always goes through
     * `unwrap`, so panel-level rejections arrive as ApiFailure.
     */
    private fun api(method: String, route: String, data: JSONObject? = null, form: Map<String, String>? = null): Any {
        val path = "panel/api/$route"
        return unwrap(endpoint.request(method, path, data, form))
    }

    /**
     * Settings and Xray template routes are always sent as POST, including reads such as
     * `setting/all`. On 404 the same route is retried without the `api/` segment and `modernPaths`
     * is cleared. Other failures propagate.
     */
    private fun panelSettings(route: String, form: Map<String, String>? = null, data: JSONObject? = null): Any = try {
        api("POST", route, data, form)
    } catch (failure: ApiFailure) {
        if (failure.status != 404) throw failure
        modernPaths = false
        unwrap(endpoint.request("POST", "panel/$route", data, form))
    }

    /**
     * Any query string is removed before matching, but `history` parses `period` from the full
     * path. Checks run top to bottom and the first match wins. For example, `POST clients/x/reset`
     * reaches `resetClient` before the generic client save branch. Anything unmatched other than
     * `POST advanced` becomes ApiFailure 501.
     */
    override fun call(method: String, path: String, payload: JSONObject?): Any {
        val body = payload ?: JSONObject()
        val route = path.substringBefore('?').trim(*charArrayOf())
        if (method == "GET" && route == "status") return status()
        if (method == "GET" && route == "capabilities") {
            // The capabilities are derived from the flags that `login` set, so calling this before
            // `login` reports a writable backend without multi-inbound clients.
            return JSONObject().put("backend", "").put("readOnly", readOnly).put("multiInboundClients", modernClients).put("clients", !readOnly).put("quotas", !readOnly)
                .put("expiry", !readOnly).put("history", true).put("geoUpdate", !readOnly).put("ipLimits", true).put("hwidLimits", modernClients).put("acme", false)
                .put("configScope", "")
                .put("protocols", JSONArray(listOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http")))
        }
        if (method == "GET" && route == "schema") return (api("GET", "openapi.json") as JSONObject).also { schemaCache = it }
        if (method == "GET" && route == "inbounds") return JSONArray(inbounds())
        if (method == "POST" && route == "inbounds") return saveInbound(body)
        // The id comes from the last path segment and is written into the request body, which
        // mutates the caller's payload before `saveInbound` reads it.
        if (method == "PUT" && route.startsWith("inbounds/")) return saveInbound(body.put("id", route.substringAfterLast('/')))
        if (method == "DELETE" && route.startsWith("inbounds/")) return api("POST", "inbounds/del/" + enc(route.substringAfterLast('/')))
        if (method == "GET" && route == "clients") return JSONArray(clients())
        // Client ids have the form `inboundId:credential` and arrive URL-encoded in the path, so
        // they are decoded before the cache lookup.
        if (method == "GET" && route.startsWith("clientLinks/")) return clientLinks(URLDecoder.decode(route.substringAfter("clientLinks/"), "UTF-8"))
        if (method == "POST" && route == "clients/bulk") return bulkClients(body)
        if (method == "POST" && route.startsWith("clients/") && route.endsWith("/reset")) {
            return resetClient(URLDecoder.decode(route.removePrefix("clients/").removeSuffix("/reset"), "UTF-8"))
        }
        // Every PUT or POST whose route starts with "clients" and was not matched above lands
        // here, including a bare `clients` and any `clients/<id>`.
        if (method in setOf("PUT", "POST") && route.startsWith("clients")) return saveClient(body)
        if (method == "DELETE" && route.startsWith("clients/")) return deleteClient(URLDecoder.decode(route.substringAfter("clients/"), "UTF-8"))
        // The period is everything after `period=`, or empty when absent. `history` throws
        // NoSuchElementException when no configured range has that id.
        if (method == "GET" && route == "history") return history(path.substringAfter("period=", ""))
        if (method == "GET" && route == "config") return config()
        if (method == "POST" && route == "config/validate") return validateConfig(body.getJSONObject("config"))
        if (method == "PUT" && route == "config") return applyConfig(body)
        if (method == "POST" && route == "service") {
            // "start" and "restart" both map to the panel's restart command, so starting an
            // already running service restarts it.
            val command = when (body.getString("action")) {
                "start", "restart" -> "restartXrayService"
                "stop" -> "stopXrayService"
                else -> throw IllegalArgumentException("Неизвестное действие службы")
            }
            return api("POST", "server/$command")
        }
        if (method == "GET" && route == "logs") {
            // The log request filters at warning level. A plain text answer is split into one
            // array entry per line, and any other non-array value becomes a single entry.
            val logs = api("POST", "server/xraylogs/150", form = mapOf("filter" to "", "level" to "warning"))
            return JSONObject().put(
                "lines",
                when (logs) {
                    is JSONArray -> logs
                    is String -> JSONArray(logs.lines())
                    else -> JSONArray(listOf(logs.toString()))
                }
            )
        }
        if (method == "GET" && route == "versions") {
            val response = api("GET", "server/getXrayVersion")
            // The panel may return either a bare array or an object with `versions`. Items may be
            // strings or release objects with `tag_name`, and blank or other entries are dropped.
            val array = response as? JSONArray ?: (response as? JSONObject)?.optJSONArray("versions") ?: JSONArray()
            val versions = (0 until array.length()).mapNotNull { index ->
                when (val item = array.opt(index)) {
                    is String -> item
                    is JSONObject -> item.optString("tag_name").takeUnless { it.isBlank() }
                    else -> null
                }
            }
            return JSONObject().put("versions", JSONArray(versions))
        }
        if (method == "GET" && route == "backups") {
            // Only sealed panel database copies named `panel-*.aes` are listed, newest first by
            // modification time. `createdAt` is that time in seconds. A null result from
            // `listFiles` gives an empty array.
            val files = backupFolder.listFiles { file: File -> file.extension == "aes" && file.name.startsWith("panel-") }
            return JSONArray(files?.sortedByDescending { it.lastModified() }?.map { file ->
                JSONObject().put("id", file.nameWithoutExtension).put("createdAt", file.lastModified() / 1000).put("size", file.length())
                    .put("location", "На этом устройстве, зашифровано")
            } ?: emptyList<JSONObject>())
        }
        if (method == "GET" && route == "jobs") {
            // Interrupted update jobs are checked against the installed Xray version before the
            // list is returned.
            reconcileJobs()
            return JSONArray(jobs)
        }
        if (method == "POST" && route == "jobs") return runJob(body)
        if (method == "GET" && route == "subscriptions") return subscriptionSettings()
        if (method == "PUT" && route == "subscriptions") {
            if (readOnly) throw IllegalArgumentException("Для изменения подписок нужны права администратора")
            // The full settings object is read and the requested fields are merged into it before
            // writing back, so settings outside the subscription fields are sent back unchanged.
            val current = objectValue(panelSettings("setting/all"))
            panelSettings("setting/update", data = SubscriptionFields.merge(current, body))
            // Reading the settings back also refreshes `subscriptionProfile`, so client
            // subscription URLs use the new values. The body must carry a `changes` object, which
            // is read only after the update has been sent.
            val saved = subscriptionSettings()
            val changes = body.getJSONObject("changes")
            // The panel may silently store other values than requested.
            for (key in changes.keys().asSequence()) {
                if (saved.opt(key) != changes.opt(key)) throw IllegalArgumentException("Панель сохранила другие значения. Обновите страницу и проверьте настройки.")
            }
            return saved
        }
        if (method == "POST" && route == "subscriptions/restart") {
            if (readOnly) throw IllegalArgumentException("Нужны права администратора панели")
            return panelSettings("setting/restartPanel")
        }
        if (method == "GET" && route == "settings") return panelSettings("setting/all")
        if (method == "PUT" && route == "settings") return panelSettings("setting/update", data = body)
        if (method == "POST" && route == "keys") {
            // The key pair is generated by the panel. The fields are read under alternative names,
            // such as `private` or `public`, because the object's shape may vary. A non-object
            // answer is reported as ApiFailure 502.
            val keys = api("GET", "server/getNewX25519Cert")
            if (keys !is JSONObject) throw ApiFailure(502, "Панель вернула ключи в неизвестном формате")
            return JSONObject().put("privateKey", keys.optString("privateKey").ifBlank { keys.optString("private") })
                .put("publicKey", keys.optString("publicKey").ifBlank { keys.optString("public") }.ifBlank { keys.optString("password") })
        }
        if (method == "GET" && route == "certificates") {
            // Certificates are collected from each inbound's TLS settings and labeled with the
            // inbound tag. Expiry and availability are always JSON null because the panel API
            // provides neither.
            val certificates = inbounds().flatMap { inbound ->
                inbound.optJSONObject("streamSettings")?.optJSONObject("tlsSettings")?.objects("certificates")?.map { certificate ->
                    JSONObject().put("certificateFile", certificate.optString("certificateFile")).put("keyFile", certificate.optString("keyFile"))
                        .put("subject", inbound.optString("tag")).put("expiresAt", JSONObject.NULL).put("available", JSONObject.NULL)
                } ?: emptyList()
            }
            return JSONObject().put("certificates", JSONArray(certificates)).put("canRenew", false)
                .put("note", "Показаны TLS-сертификаты входящих подключений. Продление выполняется настроенным на сервере ACME-клиентом; срок через API панели не предоставляется.")
        }
        if (method != "POST" || route != "advanced") throw ApiFailure(501, "Этот метод недоступен в установленной версии панели")
        return advanced(body)
    }

    private fun subscriptionSettings(): JSONObject {
        val view = SubscriptionFields.extract(objectValue(panelSettings("setting/all")))
        val fixedUrl = view.optString("subURI").trim()
        val hostname = view.optString("subDomain").trim().ifBlank { profile.host }
        val hostForUrl = if (hostname.contains(':') && !hostname.startsWith("[")) "[$hostname]" else hostname
        val port = view.optInt("subPort")
        val path = view.optString("subPath").trim('/')
        val scheme = if (view.optString("subCertFile").isBlank()) "http" else "https"
        val derivedUrl = if (port in 1..65535 && path.isNotBlank()) "$scheme://$hostForUrl:$port/$path/" else ""
        // When subscriptions are disabled the base is cleared, so clients get URLs built from an
        // empty base.
        subscriptionProfile = profile.copy(panelAutoDetect = true, panelSubscriptionBase = if (view.optBoolean("subEnable")) fixedUrl.ifBlank { derivedUrl } else "")
        return view
    }

    private fun status(): JSONObject {
        val source = api("GET", "server/status") as JSONObject
        val memory = source.optJSONObject("mem") ?: JSONObject()
        val swap = source.optJSONObject("swap") ?: JSONObject()
        val disk = source.optJSONObject("disk") ?: JSONObject()
        val xray = source.optJSONObject("xray") ?: JSONObject()
        val network = source.optJSONObject("netIO") ?: JSONObject()
        // A usage percentage is current divided by total, times 100, or JSON null when the total
        // is zero or missing. For example, 512 of 2048 gives 25.0.
        fun percentage(value: JSONObject): Any = if (value.optDouble("total") > 0) value.optDouble("current") / value.getDouble("total") * 100 else JSONObject.NULL
        val result = JSONObject().put("timestamp", System.currentTimeMillis() / 1000).put("cpuPercent", source.opt("cpu") ?: JSONObject.NULL).put("ramPercent", percentage(memory)).put("swapPercent", percentage(swap)).put("diskPercent", percentage(disk)).put("memoryUsed", memory.optLong("current")).put("memoryTotal", memory.optLong("total")).put("diskUsed", disk.optLong("current"))
            .put("diskTotal", disk.optLong("total")).put("rxBytesPerSecond", network.opt("down") ?: JSONObject.NULL).put("txBytesPerSecond", network.opt("up") ?: JSONObject.NULL).put("uptime", source.optLong("uptime")).put("hostname", profile.name).put("", "").put("xray", JSONObject().put("installed", true).put("running", xray.optString("state") == "running").put("version", xray.optString("version")).put("mode", "")).put("stale", false)
        // Every status call is recorded for `history`, and once the list passes 2000 samples the
        // oldest is dropped.
        recent += result
        if (recent.size > 2000) recent.removeAt(0)
        return result
    }

    private fun inbounds(): List<JSONObject> {
        // This refetches on every call and replaces `inboundCache`. A response that is not an
        // array gives an empty list.
        val response = api("GET", "inbounds/list") as? JSONArray ?: JSONArray()
        val value = (0 until response.length()).map { index ->
            val inbound = response.getJSONObject(index)
            // The panel stores settings, streamSettings and sniffing as JSON strings or objects,
            // and `objectValue` turns both into objects. The unmodified panel record is kept under
            // `panelRaw` so `saveInbound` can send back fields the app does not model. The name
            // falls back from `remark` to `tag`, and `enabled` defaults to true.
            JSONObject()
                .put("id", inbound.get("id").toString())
                .put("tag", inbound.optString("remark").ifBlank { inbound.optString("tag") })
                .put("protocol", inbound.optString("protocol"))
                .put("port", inbound.optInt("port"))
                .put("listen", inbound.optString("listen"))
                .put("enabled", inbound.optBoolean("enable", true))
                .put("settings", objectValue(inbound.opt("settings")))
                .put("streamSettings", objectValue(inbound.opt("streamSettings")))
                .put("sniffing", objectValue(inbound.opt("sniffing")))
                .put("panelRaw", inbound)
                .put("clients", objectValue(inbound.opt("settings")).optJSONArray("clients") ?: JSONArray())
                .put("up", inbound.optLong("up"))
                .put("down", inbound.optLong("down"))
        }
        inboundCache = value
        return value
    }

    /**
     * This starts from the freshly fetched panel record so unknown fields survive, then copies the
     * caller's fields except the app-only ones. `enabled` maps to `enable` and `tag` to `remark`.
     * A numeric id updates, such as "7" going to `inbounds/update/7`. A missing or non-numeric id
     * adds a new inbound and removes any copied id.
     */
    private fun saveInbound(data: JSONObject): Any {
        val id = data.optString("id")
        val numericId = id.toIntOrNull()
        val current = if (numericId == null) null else inbounds().firstOrNull { it.optInt("id") == numericId }
        val raw = JSONObject(current?.optJSONObject("panelRaw")?.toString() ?: "{}")
        data.keys().forEach { key -> if (key !in setOf("panelRaw", "enabled", "tag", "id", "clients")) raw.put(key, data.get(key)) }
        raw.put("enable", data.optBoolean("enabled", true)).put("remark", data.optString("tag"))
        if (numericId != null) raw.put("id", numericId) else raw.remove("id")
        // The panel expects these nested objects as serialized JSON strings, so they are
        // stringified after the generic copy has put them in as objects.
        listOf("settings", "streamSettings", "sniffing", "allocate").forEach { key ->
            if (data.has(key)) raw.put(key, objectValue(data.get(key)).toString())
        }
        // A new inbound with no settings gets an empty client list and `decryption` none, plus
        // empty stream and sniffing objects.
        if (!raw.has("settings")) raw.put("settings", "{\"clients\":[],\"decryption\":\"none\"}")
        if (!raw.has("streamSettings")) raw.put("streamSettings", "{}")
        if (!raw.has("sniffing")) raw.put("sniffing", "{}")
        return api("POST", if (numericId == null) "inbounds/add" else "inbounds/update/$numericId", raw)
    }

    /**
     * Inbounds are always refetched first so links and legacy client lists use current data.
     */
    private fun clients(): List<JSONObject> {
        val serverInbounds = inbounds()
        if (modernClients) {
            val response = api("GET", "clients/list") as? JSONArray ?: JSONArray()
            clientCache = (0 until response.length()).map { index ->
                val relation = response.getJSONObject(index)
                // A list entry may wrap the client under `client` or be the client itself. Only
                // the first inbound id becomes `inboundId` and drives the link. Used traffic is
                // `usedTraffic` when present, else up plus down from `traffic`.
                val client = relation.optJSONObject("client") ?: relation
                val ids = relation.optJSONArray("inboundIds") ?: client.optJSONArray("inboundIds")
                val inboundId = ids?.opt(0)?.toString() ?: client.optString("inboundId")
                val traffic = relation.optJSONObject("traffic") ?: JSONObject()
                val inbound = serverInbounds.firstOrNull { it.optString("id") == inboundId }
                normalizeClient(client, inboundId, inbound, relation.optLong("usedTraffic", traffic.optLong("up") + traffic.optLong("down")))
                    .put("", client.optString("email"))
                    .put("inboundIds", ids ?: JSONArray().put(inboundId))
            }
        } else {
            // In legacy mode, clients are flattened out of each inbound's settings. Usage comes
            // from the raw record's `clientStats` entry with the same email, or zero when there is
            // none.
            clientCache = serverInbounds.flatMap { inbound ->
                val settings = inbound.getJSONObject("settings")
                settings.objects("clients").map { client ->
                    val stats = inbound.optJSONObject("panelRaw")?.objects("clientStats")?.firstOrNull { it.optString("email") == client.optString("email") }
                    normalizeClient(client, inbound.optString("id"), inbound, (stats?.optLong("up") ?: 0L) + (stats?.optLong("down") ?: 0L))
                }
            }
        }
        return clientCache
    }

    /**
     * The composite id pairs the inbound id with the client's `id`, or its password when `id` is
     * blank. That is why UUID clients and password clients share one id scheme. Expiry converts
     * from milliseconds to seconds, so 5000 becomes 5. `totalGB` is copied unchanged into
     * `quotaBytes`. A share link is built only when the inbound is known.
     */
    private fun normalizeClient(raw: JSONObject, inboundId: String, inbound: JSONObject?, used: Long): JSONObject {
        val credential = raw.optString("id").ifBlank { raw.optString("password") }
        val subscriptionId = raw.optString("subId")
        return JSONObject().put("id", "$inboundId:$credential")
            .put("inboundId", inboundId)
            .put("email", raw.optString("email"))
            .put("uuid", credential)
            .put("password", raw.optString("password"))
            .put("enabled", raw.optBoolean("enable", true))
            .put("quotaBytes", raw.optLong("totalGB"))
            .put("usedBytes", used)
            .put("expiresAt", raw.optLong("expiryTime") / 1000)
            .put("subscriptionId", subscriptionId)
            .put("subscriptionUrl", PanelDiscovery.subscriptionUrl(subscriptionProfile, subscriptionId))
            .put("panelRaw", raw)
            .put("flow", raw.optString("flow"))
            .put("limitIp", raw.optInt("limitIp"))
            .put("limitHwid", raw.optInt("limitHwid"))
            .put("trafficReset", raw.optString("trafficReset", "never"))
            .put("link", inbound?.let { ShareLinks.create(profile.host, it, raw) } ?: "")
    }

    private fun saveClient(data: JSONObject): Any {
        // An update is recognized by its composite id in `clientCache`. An id missing from the
        // cache is rejected, so the client list must have been loaded, and a payload without an id
        // creates a new client.
        val current = clientCache.firstOrNull { it.optString("id") == data.optString("id") }
        val panelRaw = JSONObject(current?.optJSONObject("panelRaw")?.toString() ?: data.optJSONObject("panelRaw")?.toString() ?: "{}")
        if (data.has("id") && current == null) throw IllegalArgumentException("Обновите список клиентов перед сохранением")
        // Inbound ids must be numeric, or `toInt` throws. Legacy panels accept exactly one inbound
        // per client, and multi-inbound panels need at least one.
        val selectedIds = ClientTools.inboundIds(data).map(String::toInt)
        if (selectedIds.isEmpty() || (!modernClients && selectedIds.size != 1)) throw IllegalArgumentException("Проверьте выбранные подключения")
        val knownInbounds = inboundCache.ifEmpty { inbounds() }
        // The protocol of each selected inbound decides which credential fields are written. An
        // inbound id that is not cached fails with a request to refresh.
        val selectedProtocols = selectedIds.map { id -> knownInbounds.firstOrNull { it.optInt("id") == id }?.optString("protocol") ?: throw IllegalArgumentException("Обновите список VPN-подключений") }
        // The expiry converts back from seconds to milliseconds, which mirrors `normalizeClient`.
        panelRaw.put("email", data.getString("email")).put("enable", data.optBoolean("enabled", true)).put("totalGB", data.optLong("quotaBytes")).put("expiryTime", data.optLong("expiresAt") * 1000)
        listOf("flow", "limitIp", "limitHwid", "trafficReset", "trafficResetDay", "reset", "resetDay", "resetMax", "", "comment").forEach { key ->
            if (data.has(key)) panelRaw.put(key, data.get(key))
        }
        // A missing subscription id is generated as a 32-character hex string from a UUID without
        // dashes. An existing one is kept.
        if (!panelRaw.has("subId")) panelRaw.put("subId", UUID.randomUUID().toString().replace("-", ""))
        val passwordProtocols = setOf("trojan", "shadowsocks", "socks", "http")
        // Password-based protocols get `password`, falling back to the uuid field, and the other
        // protocols get `id`, falling back to a new UUID. A client attached to both kinds gets
        // both fields.
        if (selectedProtocols.any { it in passwordProtocols }) panelRaw.put("password", data.optString("password").ifBlank { data.optString("uuid") })
        if (selectedProtocols.any { it !in passwordProtocols }) panelRaw.put("id", data.optString("uuid").ifBlank { UUID.randomUUID().toString() })
        return if (modernClients) {
            if (current == null) api("POST", "clients/add", JSONObject().put("client", panelRaw).put("inboundIds", JSONArray(selectedIds)))
            else {
                // The update is addressed by the client's old email. Attach and detach then use
                // the new email, because the update may have renamed the client. Only the
                // difference between the old and new inbound sets is sent.
                val updated = api("POST", "clients/update/${enc(current.getString("email"))}", panelRaw)
                val currentIds = ClientTools.inboundIds(current).map(String::toInt)
                val key = enc(panelRaw.getString("email"))
                val additions = selectedIds.filterNot(currentIds::contains)
                if (additions.isNotEmpty()) api("POST", "clients/$key/attach", JSONObject().put("inboundIds", JSONArray(additions)))
                val removals = currentIds.filterNot(selectedIds::contains)
                if (removals.isNotEmpty()) api("POST", "clients/$key/detach", JSONObject().put("inboundIds", JSONArray(removals)))
                updated
            }
        } else {
            // Legacy panels take the client wrapped in a one-element settings string on the single
            // inbound. Updates are addressed by the cached uuid field.
            val payload = JSONObject().put("id", selectedIds.first()).put("settings", JSONObject().put("clients", JSONArray().put(panelRaw)).toString())
            val route = if (current == null) "inbounds/addClient" else "inbounds/updateClient/${enc(current.getString("uuid"))}"
            api("POST", route, payload)
        }
    }

    private fun deleteClient(id: String): Any {
        // The cache is checked first and a fresh list second, so a client that exists on the panel
        // but is not yet cached can still be found.
        val client = clientCache.firstOrNull { it.optString("id") == id } ?: clients().firstOrNull { it.optString("id") == id } ?: throw IllegalArgumentException("Клиент больше не существует")
        // Multi-inbound panels delete by email across all inbounds. Legacy panels delete from the
        // client's one inbound by its credential.
        return if (modernClients) api("POST", "clients/del/${enc(client.getString("email"))}")
        else api("POST", "inbounds/${enc(client.getString("inboundId"))}/delClient/${enc(client.getString("uuid"))}")
    }

    private fun resetClient(id: String): Any {
        val client = clientCache.firstOrNull { it.optString("id") == id } ?: clients().firstOrNull { it.optString("id") == id } ?: throw IllegalArgumentException("Клиент больше не существует")
        return if (modernClients) api("POST", "clients/resetTraffic/${enc(client.getString("email"))}")
        else api("POST", "inbounds/${enc(client.getString("inboundId"))}/resetClientTraffic/${enc(client.getString("email"))}")
    }

    /**
     * Between 1 and 1000 ids are accepted, and every id is resolved before any change is made. An
     * unknown id fails with IllegalStateException from `error`, and nothing is changed.
     */
    private fun bulkClients(data: JSONObject): JSONObject {
        val ids = data.getJSONArray("ids")
        val action = data.getString("action")
        if (ids.length() !in 1..1000) throw IllegalArgumentException("Выберите от 1 до 1000 клиентов")
        val clients = clients()
        val targets = List(ids.length()) { index -> clients.firstOrNull { it.optString("id") == ids.getString(index) } ?: error("Клиент не найден") }
        when {
            // Multi-inbound panels handle these four actions, and `extend`, in a single request
            // keyed by email.
            modernClients && action in setOf("enable", "disable", "delete", "resetTraffic") -> api(
                "POST",
                "clients/" + when (action) { "delete" -> "bulkDel"; "enable" -> "bulkEnable"; "disable" -> "bulkDisable"; else -> "bulkResetTraffic" },
                JSONObject().put("emails", JSONArray(targets.map { it.getString("email") }))
            )

            modernClients && action == "extend" -> {
                val days = data.getInt("days"); if (days !in 1..3650) throw IllegalArgumentException("Укажите от 1 до 3650 дней")
                api("POST", "clients/bulkAdjust", JSONObject().put("emails", JSONArray(targets.map { it.getString("email") })).put("addDays", days))
            }

            else -> {
                // Otherwise clients are processed one by one, and processing stops at the first
                // failure. The error reports how many clients succeeded, and changes already made
                // are not undone.
                val processed = mutableListOf<String>()
                try {
                    targets.forEach { client ->
                        when (action) {
                            "enable", "disable" -> saveClient(JSONObject(client.toString()).put("enabled", action == "enable"))
                            "delete" -> deleteClient(client.getString("id"))
                            "resetTraffic" -> resetClient(client.getString("id"))
                            "extend" -> {
                                val days = data.getInt("days"); if (days !in 1..3650) throw IllegalArgumentException("Укажите от 1 до 3650 дней")
                                // The extension counts from now or from the current expiry,
                                // whichever is later. An expired client gets now plus days ×
                                // 86_400 seconds. An active client expiring at E gets E plus days
                                // × 86_400.
                                val base = maxOf(System.currentTimeMillis() / 1000, client.optLong("expiresAt")); saveClient(JSONObject(client.toString()).put("expiresAt", base + days * 86_400L))
                            }

                            else -> throw IllegalArgumentException("Неизвестное массовое действие")
                        }
                        processed += client.getString("id")
                    }
                } catch (e: Exception) {
                    throw RemoteFailure("Обработано ${processed.size}${""}${targets.size} клиентов. Операция остановлена: ${e.message}")
                }
            }
        }
        // The reply echoes the requested ids and action, not a result for each client.
        return JSONObject().put("affected", ids).put("action", action)
    }

    /**
     * The lookup uses only the cache, so the client list must have been fetched in this session.
     * Legacy panels return the link and URL stored during normalization.
     */
    private fun clientLinks(id: String): JSONObject {
        val client = clientCache.firstOrNull { it.optString("id") == id } ?: throw IllegalArgumentException("Клиент не найден")
        if (!modernClients) return JSONObject().put("link", client.optString("link")).put("subscriptionUrl", client.optString("subscriptionUrl"))
        // Link strings are collected recursively from any nesting of strings, arrays and objects.
        // Multi-line strings are split, and only lines containing "://" are kept.
        fun strings(value: Any?): List<String> = when (value) {
            is String -> value.lines().filter { it.contains("://") }
            is JSONArray -> (0 until value.length()).flatMap { strings(value.opt(it)) }
            is JSONObject -> value.keys().asSequence().flatMap { strings(value.opt(it)).asSequence() }.toList()
            else -> emptyList()
        }
        val response = api("GET", "clients/links/${enc(client.getString("email"))}")
        val links = strings(response).filter { it.substringBefore("://") in setOf("vless", "vmess", "trojan", "ss", "socks", "hysteria2", "tuic", "", "") }
        // The first panel link with an accepted scheme is preferred, and the locally built link is
        // the fallback.
        return JSONObject().put("link", links.firstOrNull() ?: client.optString("link")).put("links", JSONArray(links)).put("subscriptionUrl", client.optString("subscriptionUrl"))
    }

    private fun history(period: String): JSONArray {
        val range = historyRanges.first { it.id == period }
        val values = sortedMapOf<Long, JSONObject>()

        // Reads one metric series into values; false when the panel does not offer it.
        fun readSeries(path: String, target: String, source: String = "v"): Boolean {
            val array = try {
                api("GET", path) as? JSONArray
            } catch (failure: ApiFailure) {
                if (failure.status == 404 || failure.status == 400 && failure.message.orEmpty().contains("metric", ignoreCase = true)) return false
                throw failure
            }
            if (array == null) return false
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val timestamp = item.optLong("t").let { if (it >= 100_000_000_000L) it / 1000 else it }
                item.number(source)?.let { values.getOrPut(timestamp) { JSONObject().put("timestamp", timestamp) }.put(target, it.toDouble()) }
            }
            return true
        }
        // If the per-metric CPU series is available the newer endpoints are read. Otherwise only
        // the older CPU history is read, and it keeps its value under `cpu`.
        val supportsSeries = readSeries("server/history/cpu/${range.panelBucket}", "cpuPercent")
        if (supportsSeries) {
            readSeries("server/history/mem/${range.panelBucket}", "ramPercent"); readSeries("server/history/netUp/${range.panelBucket}", "txBytesPerSecond")
            readSeries("server/history/netDown/${range.panelBucket}", "rxBytesPerSecond"); readSeries("server/history/swap/${range.panelBucket}", "swapPercent")
            readSeries("server/history/diskUsage/${range.panelBucket}", "diskPercent")
        } else readSeries("server/cpuHistory/${range.panelBucket}", "cpuPercent", "cpu")
        val remoteHistoryStart = values.keys.lastOrNull() ?: Long.MIN_VALUE
        // Each local sample is snapped to the start of its panel bucket. For example, bucket 60
        // and time 125 give 120. The snapped time is used only when the sample is not newer than
        // the last remote point and that bucket already exists. Only metrics still missing are
        // filled in, so remote values win.
        recent.forEach { sample ->
            val recordedAt = sample.optLong("timestamp"); val bucket = recordedAt - recordedAt % range.panelBucket
            val timestamp = if (recordedAt <= remoteHistoryStart && values.containsKey(bucket)) bucket else recordedAt
            val target = values.getOrPut(timestamp) { JSONObject().put("timestamp", timestamp) }
            listOf("cpuPercent", "ramPercent", "swapPercent", "diskPercent", "rxBytesPerSecond", "txBytesPerSecond").forEach { key ->
                if (target.isNull(key)) sample.number(key)?.let { target.put(key, it.toDouble()) }
            }
        }
        // Keep a 30-day window of samples, one per 3-hour slot, persisted across restarts.
        val nowSeconds = System.currentTimeMillis() / 1000
        val storageStart = nowSeconds - 30 * 24 * 60 * 60
        // Stored samples older than 30 days, or timestamped after now, are dropped.
        var changed = monthSamples.values.removeAll { sample ->
            val timestamp = sample.optLong("timestamp"); timestamp !in storageStart..nowSeconds
        }
        // A point enters storage only if it lies inside the window and its 3-hour slot is still
        // empty. The first point seen for a slot is kept, and later ones are not stored.
        values.forEach { (timestamp, sample) ->
            if (timestamp in storageStart..nowSeconds && !monthSamples.containsKey(timestamp / 10_800)) {
                monthSamples[timestamp / 10_800] = sample
                changed = true
            }
        }
        if (changed) {
            // The encrypted history is written to a temporary file and renamed over the old one.
            // If the rename fails, the bytes are copied and the temporary file is deleted.
            val temporary = File(backupFolder, "${historyFile.name}.tmp")
            temporary.writeBytes(vault.seal(JSONArray(monthSamples.values.toList()).toString().toByteArray(Charsets.UTF_8)))
            if (!temporary.renameTo(historyFile)) { historyFile.writeBytes(temporary.readBytes()); temporary.delete() }
        }
        // Only the 30-day view adds stored samples, and `putIfAbsent` keeps freshly read points at
        // the same timestamp.
        if (period == "30d") monthSamples.values.forEach { values.putIfAbsent(it.optLong("timestamp"), it) }
        return JSONArray(historyWindow(values.values.toList(), range, nowSeconds))
    }

    private fun config(): JSONObject {
        // The template may come back as a JSON string or an object, and it may be wrapped in
        // `xraySetting`. The revision is the SHA-256 of the serialized config, which lets
        // `applyConfig` detect concurrent edits.
        val config = when (val value = panelSettings("xray/")) {
            is String -> JSONObject(value)
            else -> value as JSONObject
        }.let { objectValue(it.opt("xraySetting") ?: it) }
        return JSONObject().put("config", config).put("revision", digest(config.toString())).put("scope", "")
    }

    /**
     * The check is shallow. Only `inbounds` and `outbounds` must be arrays when present, and
     * nothing inside them is checked.
     */
    private fun validateConfig(config: JSONObject): JSONObject {
        if (config.opt("inbounds") != null && config.opt("inbounds") !is JSONArray) {
            throw IllegalArgumentException("inbounds должен быть массивом")
        }
        if (config.opt("outbounds") != null && config.opt("outbounds") !is JSONArray) {
            throw IllegalArgumentException("outbounds должен быть массивом")
        }
        return JSONObject()
            .put("valid", true)
            .put("message", "Конфигурация прошла проверку")
    }

    /**
     * The revision must match the current config, or the save is refused before anything changes.
     * The panel database is backed up before writing.
     */
    private fun applyConfig(data: JSONObject): Any {
        val current = config()
        if (data.optString("revision") != current.getString("revision")) {
            throw IllegalArgumentException("Настройки изменились на сервере. Загрузите конфигурацию заново.")
        }
        val next = data.getJSONObject("config")
        validateConfig(next)
        backup()
        return try {
            panelSettings("xray/update", mapOf("xraySetting" to next.toString()))
        } catch (_: Exception) {
            // On any failure the previous template is written back. The thrown message says
            // whether that worked, and the original error is dropped.
            val rollback = runCatching {
                panelSettings(
                    "xray/update",
                    mapOf("xraySetting" to current.getJSONObject("config").toString())
                )
            }
            val summary = if (rollback.isSuccess) {
                "Предыдущий шаблон восстановлен."
            } else {
                "Автоматический откат не подтверждён; проверьте панель."
            }
            throw RemoteFailure("Не удалось применить конфигурацию. $summary")
        }
    }

    private fun backup(): JSONObject {
        // The panel database is fetched as raw bytes and sealed with `vault` into
        // `panel-<millis>-<8 chars>.aes`. Under 16 bytes counts as empty and is rejected before
        // anything is written.
        val source = endpoint.raw("GET", "panel/api/server/getDb")
        if (source.size < 16) throw IllegalArgumentException("Панель вернула пустую резервную копию")
        val nonce = UUID.randomUUID().toString()
        val backupId = "panel-${System.currentTimeMillis()}-${nonce.take(8)}"
        val output = File(backupFolder, "$backupId.aes"); output.writeBytes(vault.seal(source))
        return JSONObject().put("id", backupId).put("createdAt", System.currentTimeMillis() / 1000).put("size", output.length())
    }

    override fun exportVpnBackup(id: String?): VpnSnapshot {
        // Without an id the live database is exported. A stored id must match `panel-` plus
        // letters, digits or dashes before it is used in a file path.
        val bytes = if (id == null) endpoint.raw("GET", "panel/api/server/getDb") else {
            if (!id.matches(Regex("""panel-[A-Za-z0-9-]+"""))) throw IllegalArgumentException("Некорректная копия")
            vault.open(File(backupFolder, "$id.aes").readBytes())
        }
        val snapshot = VpnSnapshot(kind, bytes, JSONObject().put("panelVersion", panelVersion).put("createdAt", System.currentTimeMillis()).put("warnings", JSONArray(listOf("", ""))))
        VpnBackupCodec.validate(snapshot)
        return snapshot
    }

    private fun restoreRevision(): String {
        // The restore revision combines the template revision with each inbound's topology fields.
        // A change to either makes `applyVpnRestore` reject a preview taken earlier.
        val topology = JSONArray(inbounds().map { inbound -> JSONObject().also { item -> listOf("", "tag", "enabled", "protocol", "port", "listen", "settings", "streamSettings", "sniffing").forEach { key -> item.put(key, inbound.opt(key)) } } })
        return digest(config().getString("revision") + topology)
    }

    override fun previewVpnRestore(snapshot: VpnSnapshot): JSONObject {
        VpnBackupCodec.assertCompatible(snapshot, kind); VpnBackupCodec.validate(snapshot)
        val warnings = JSONArray()
        // The backup's own warnings come first, followed by the standard notices.
        snapshot.info.optJSONArray("warnings")?.let { value -> for (index in 0 until value.length()) warnings.put(value.get(index)) }
        warnings.put("Пользователи и API-токены панели будут взяты из копии. После восстановления может потребоваться повторный вход с её учётными данными.")
        warnings.put("")
        val backupVersion = snapshot.info.optString("panelVersion")
        // A version string becomes major × 1_000_000 + minor × 1_000 + patch, so "v2.4.1" gives
        // 2_004_001. A fourth component is ignored. A string that does not parse skips the
        // newer-version refusal.
        fun versionNumber(value: String): Long? {
            val match = Regex("""(?:Xray\s+)?v?(\d+)\.(\d+)\.(\d+)(?:\.(\d+))?(?:\s.*)?""").matchEntire(value) ?: return null
            return match.groupValues[1].toLong() * 1_000_000L + match.groupValues[2].toLong() * 1_000L + match.groupValues[3].toLong()
        }
        val backupVersionNumber = versionNumber(backupVersion)
        val currentVersionNumber = versionNumber(panelVersion)
        if (backupVersionNumber != null && currentVersionNumber != null && backupVersionNumber > currentVersionNumber) {
            throw IllegalArgumentException("" + backupVersion + "). Обновите панель получателя перед восстановлением.")
        }
        return JSONObject().put("revision", restoreRevision()).put("summary", JSONObject(snapshot.info.toString()).put("kind", kind).put("warnings", warnings))
    }

    /**
     * The revision is checked again, then a safety copy of the current database is taken before
     * the import. The import asks the panel to keep host settings.
     */
    override fun applyVpnRestore(snapshot: VpnSnapshot, preview: JSONObject): JSONObject {
        VpnBackupCodec.assertCompatible(snapshot, kind); VpnBackupCodec.validate(snapshot)
        if (preview.getString("revision") != restoreRevision()) throw IllegalArgumentException("Настройки получателя изменились. Проверьте копию заново.")
        val safetyCopy = backup()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("keepHostSettings", "true").addFormDataPart("db", "x-ui.db", snapshot.bytes.toRequestBody("application/octet-stream".toMediaType())).build()
        try {
            unwrap(JSONTokener(endpoint.raw("POST", "panel/api/server/importDB", body).toString(Charsets.UTF_8)).nextValue())
        } catch (_: IOException) {
            throw RemoteFailure("Связь прервалась при восстановлении панели. Результат не подтверждён; проверьте панель перед повтором. Страховочная копия: ${safetyCopy.getString("id")}")
        }
        return JSONObject().put("status", "completed").put("reconnectRequired", true).put("safetyBackupId", safetyCopy.getString("id"))
    }

    private fun runJob(data: JSONObject): JSONObject {
        // The job is stored at the head of the list and persisted before the work starts. An
        // interrupted process therefore leaves a running entry, which the next load turns into
        // "unknown".
        val job = JSONObject().put("id", UUID.randomUUID().toString()).put("type", data.getString("type")).put("status", "running").put("progress", 0).put("createdAt", System.currentTimeMillis() / 1000)
        jobs.add(0, job); if (data.has("file")) job.put("file", data.getString("file")); if (data.has("version")) job.put("targetVersion", data.getString("version")); persistJobs()
        try {
            val result = when (data.getString("type")) {
                "backup" -> backup()
                "update" -> {
                    // Versions need three or four numeric parts, with an optional "v". For
                    // example, "v1.8.4" passes and "1.8" is rejected.
                    val version = data.getString("version"); if (!version.matches(Regex("v?[0-9]+(?:\\.[0-9]+){2,3}"))) throw IllegalArgumentException("Некорректная версия")
                    // Back up the panel database before installing another Xray version.
                    backup(); api("POST", "server/installXray/${enc(version)}")
                }

                "geoUpdate" -> {
                    // Geo updates need write access, and the file must be "all" or one of the
                    // known names in `geoFiles`.
                    val file = data.getString("file"); if (readOnly || file != "all" && file !in geoFiles) throw IllegalArgumentException("Обновление выбранной базы недоступно")
                    api("POST", if (file == "all") "server/updateGeofile" else "server/updateGeofile/$file")
                }

                "restore" -> {
                    val id = data.getString("backupId"); if (!id.matches(Regex("""panel-[A-Za-z0-9-]+"""))) throw IllegalArgumentException("Некорректный идентификатор копии")
                    // A safety backup is written before the stored copy is decrypted and imported.
                    // This import sends no `keepHostSettings` field.
                    backup(); val bytes = vault.open(File(backupFolder, "$id.aes").readBytes())
                    val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("db", "x-ui.db", bytes.toRequestBody("application/octet-stream".toMediaType())).build()
                    val raw = endpoint.raw("POST", "panel/api/server/importDB", body).toString(Charsets.UTF_8)
                    unwrap(JSONTokener(raw).nextValue())
                }

                else -> throw IllegalArgumentException("Неизвестное задание")
            }
            job.put("status", "completed").put("progress", 100).put("message", "Операция выполнена панелью").put("result", result)
        } catch (error: Exception) {
            // An I/O failure marks the job unknown because the panel may still be working. Other
            // errors mark it failed with their message and are rethrown. In both cases `finally`
            // stamps and persists the job.
            if (error is IOException) {
                job.put("status", "unknown").put("message", "Связь прервана. Операция могла продолжиться на сервере; проверьте задания перед повтором.")
                throw RemoteFailure(job.getString("message"))
            }
            job.put("status", "failed").put("message", error.message); throw error
        } finally { job.put("updatedAt", System.currentTimeMillis() / 1000); persistJobs() }
        return job
    }

    /**
     * Newest jobs sit at index 0, so trimming from the end keeps the 100 most recent. The file is
     * replaced through a temporary file, with a copy fallback like the history file.
     */
    private fun persistJobs() {
        while (jobs.size > 100) jobs.removeAt(jobs.lastIndex)
        val final = File(backupFolder, "jobs.aes"); val temporary = File(backupFolder, "jobs.tmp")
        temporary.writeBytes(vault.seal(JSONArray(jobs).toString().toByteArray(Charsets.UTF_8)))
        if (!temporary.renameTo(final)) { final.writeBytes(temporary.readBytes()); temporary.delete() }
    }

    /**
     * Only interrupted update jobs are checked. If the installed version cannot be read they stay
     * unknown. A job is completed when the version matches its target with any "v" removed.
     */
    private fun reconcileJobs() {
        val unknownUpdates = jobs.filter { it.optString("status") == "unknown" && it.optString("type") == "update" }
        if (unknownUpdates.isEmpty()) return
        val currentVersion = runCatching {
            (api("GET", "server/status") as JSONObject).getJSONObject("xray").optString("version").removePrefix("v")
        }.getOrNull()
        unknownUpdates.forEach { job ->
            val targetVersion = job.optString("targetVersion").removePrefix("v")
            // An installed version equal to the target marks the interrupted update as completed.
            if (currentVersion != null && targetVersion == currentVersion) {
                job.put("status", "completed").put("progress", 100).put("message", "Установка версии подтверждена состоянием панели")
            }
        }
        persistJobs()
    }

    private fun advanced(data: JSONObject): Any {
        // The route may contain only letters, digits and `/_.%?=&-`, and ".." is refused. Only the
        // five listed methods are allowed.
        val route = data.getString("route").trimStart('/')
        if (!route.matches(Regex("[A-Za-z0-9/_.%?=&-]+")) || route.contains("..")) throw IllegalArgumentException("Некорректный путь API")
        val method = data.optString("method", "GET").uppercase()
        if (method !in setOf("GET", "POST", "PUT", "PATCH", "DELETE")) throw IllegalArgumentException("Метод API не поддерживается")
        val body = data.optJSONObject("body")
        // The OpenAPI schema, when loaded, tells whether the route expects a form body.
        val requestBody = schemaCache?.optJSONObject("paths")?.let { paths ->
            paths.keys().asSequence().firstOrNull { candidate ->
                val pattern = Regex("\\{([^}]+)}").split(candidate.removePrefix("/panel/api/").trimStart('/')).joinToString("[^/]+") { Regex.escape(it) }
                Regex("^$pattern\$").matches(route.substringBefore('?'))
            }
                ?.let(paths::optJSONObject)?.optJSONObject(method.lowercase())?.optJSONObject("requestBody")?.optJSONObject("content")
        }
        val encoding = data.optString("encoding")
        // A form body is used when the caller asks for it, when the schema lists a URL-encoded
        // body, or for three fixed Xray routes. Form values are stringified, and null or JSON null
        // becomes an empty string.
        val form = encoding == "form" || requestBody?.has("application/x-www-form-urlencoded") == true || route.substringBefore('?') in setOf("xray/update", "xray/routeTest", "xray/testOutbound")
        return api(method, route, if (form) null else body, if (form) body?.keys()?.asSequence()?.associateWith { body.opt(it)?.takeIf { value -> value != JSONObject.NULL }?.toString() ?: "" } else null)
    }

    /**
     * An object is copied by reserializing it, so edits to the result leave the source untouched.
     * A blank string or a non-JSON type gives an empty object, and a malformed string throws
     * JSONException.
     */
    private fun objectValue(value: Any?): JSONObject = when (value) {
        is JSONObject -> JSONObject(value.toString())
        is String -> if (value.isBlank()) JSONObject() else JSONObject(value)
        else -> JSONObject()
    }

    companion object {
        /**
         * Spaces are encoded as %20 rather than "+" because the value is used inside URL paths.
         */
        private fun enc(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        /**
         * The result is the lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long.
         */
        private fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
