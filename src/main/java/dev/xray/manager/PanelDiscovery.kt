package dev.xray.manager

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONException
import org.json.JSONObject

object PanelDiscovery {
    @Throws(JSONException::class)
    fun apply(profile: ServerProfile, data: JSONObject): ServerProfile {
        require(!data.has("error")) { "Не удалось однозначно определить настройки 3x-UI. Нужны права чтения её базы и Python 3. Можно отключить автоопределение и указать параметры вручную." }
        val port = data.getInt("port")
        // E.g. path "panel/" becomes "/panel" and base "/panel/"; an empty path or "/" stays "/".
        val path = "/" + data.optString("path", "/").trim('/')
        val base = if (path != "/") "$path/" else path
        val listen = data.optString("listen").trim().ifBlank { "0.0.0.0" }
        val domain = data.optString("domain").trim()
        // Query, fragment, backslash and line-break characters are refused, as is any ".."
        // segment.
        require(port in 1..65535 && base.length <= 2048 && !base.contains(Regex("[?#\\\\\r\n]")) && !base.split('/').contains("..")) { "Некорректный порт или путь панели на сервере" }
        require(listen.matches(Regex("[A-Za-z0-9.:-]{1,253}")) && (domain.isEmpty() || domain.matches(Regex("[A-Za-z0-9.:-]{1,253}")))) { "Некорректный адрес панели на сервере" }
        return profile.copy(
            panelPort = port,
            panelBasePath = base,
            panelTls = data.getBoolean("tls"),
            panelAutoDetect = true,
            panelListen = listen,
            panelDomain = domain,
            panelSubscriptionBase = data.optString("subscriptionBase"),
        )
    }

    fun subscriptionUrl(profile: ServerProfile, id: String): String {
        // Only a 32-char lowercase hex id on an auto-detected profile gets a link; anything else
        // yields an empty string.
        if (!profile.panelAutoDetect || !id.matches(Regex("[0-9a-f]{32}"))) return ""
        val base = profile.panelSubscriptionBase.toHttpUrlOrNull() ?: return ""
        // A base with credentials, a query or a fragment is refused instead of having the id
        // appended to it.
        if (base.username.isNotEmpty() || base.password.isNotEmpty() || base.query != null || base.fragment != null) return ""
        return "${base.toString().trimEnd('/')}/$id"
    }

    /**
     * Wildcard listens map to the matching loopback, e.g. "::" to "::1"; a specific address is
     * used as is.
     */
    fun tunnelHost(profile: ServerProfile): String = when (profile.panelListen) {
        "", "0.0.0.0" -> "127.0.0.1"
        "::" -> "::1"
        else -> profile.panelListen
    }

    fun localOnly(profile: ServerProfile): Boolean = profile.panelListen in setOf("127.0.0.1", "::1", "localhost")

    fun tlsHost(profile: ServerProfile): String = profile.panelDomain.ifBlank { profile.host }

    fun address(profile: ServerProfile): String {
        // Host order is the panel domain, then the listen address if loopback-only, else the
        // profile host.
        val host = profile.panelDomain.ifBlank { if (localOnly(profile)) profile.panelListen else profile.host }
        val formattedHost = if (host.contains(':')) "[$host]" else host
        val baseUrl = "${if (profile.panelTls) "https" else "http"}://$formattedHost:${profile.panelPort}/${profile.panelBasePath.trim('/')}"
        return if (baseUrl.endsWith('/')) baseUrl else "$baseUrl/"
    }
}
