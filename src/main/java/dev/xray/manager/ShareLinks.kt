/*
 * Turns one inbound config and one of its client entries into a shareable connection URI for
 * vless, vmess, trojan or shadowsocks. create reads the port, protocol and stream settings,
 * gathers URI query parameters into an ordered map, then formats that map differently per
 * protocol. An empty string is returned for an unknown protocol, a reality inbound lacking a
 * public key, or shadowsocks lacking a method.
 */
package dev.xray.manager

import java.net.URLEncoder
import java.util.Base64
import org.json.JSONObject

object ShareLinks {
    /**
     * URLEncoder uses form encoding, turning spaces into "+"; a literal plus is already escaped to
     * %2B, so this replace only rewrites spaces to %20.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    fun create(host: String, inbound: JSONObject, client: JSONObject): String {
        val proto = inbound.optString("protocol")
        val port = inbound.optInt("port")
        // IPv6 literals need brackets so the port colon stays unambiguous, e.g. "::1" gives
        // "[::1]:443"; the vmess payload still uses the bare host.
        val addr = if (host.contains(':')) "[$host]" else host
        val stream = inbound.optJSONObject("streamSettings") ?: JSONObject()
        val security = stream.optString("security", "none")
        val net = stream.optString("network", "tcp")
        val q = linkedMapOf("type" to net, "security" to security)
        // Reality reads realitySettings; every other security value, including "none", reads
        // tlsSettings, and a missing block adds none of sni, pbk, sid or fp.
        val tls = stream.optJSONObject(if (security == "reality") "realitySettings" else "tlsSettings")
        tls?.let {
            val sni = it.optString("serverName").ifBlank { it.optJSONArray("serverNames")?.optString(0).orEmpty() }
            if (sni.isNotBlank()) q["sni"] = sni
            val key = it.optJSONObject("settings")?.optString("publicKey")
                .orEmpty()
                .ifBlank { it.optString("publicKey") }
            if (key.isNotBlank()) q["pbk"] = key
            val shortId = it.optJSONArray("shortIds")?.optString(0).orEmpty()
            if (shortId.isNotBlank()) q["sid"] = shortId
            q["fp"] = it.optJSONObject("settings")?.optString("fingerprint", "chrome") ?: "chrome"
        }
        // A reality link without pbk cannot be used, so nothing is returned instead of a partial
        // link.
        if (security == "reality" && q["pbk"].isNullOrBlank()) return ""
        client.optString("flow").takeIf { it.isNotBlank() }?.let { q["flow"] = it }
        // The block name follows the network, e.g. "ws" reads wsSettings.
        val settings = stream.optJSONObject("${net}Settings")
        settings?.optString("path")?.takeIf { it.isNotBlank() }?.let { q["path"] = it }
        settings?.optString("serviceName")?.takeIf { it.isNotBlank() }?.let { q["serviceName"] = it }
        settings?.optJSONObject("headers")?.optString("Host")?.takeIf { it.isNotBlank() }?.let { q["host"] = it }
        val name = enc(client.optString("email").ifBlank { inbound.optString("tag") })
        val query = q.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        return when (proto) {
            "vless" -> "vless://${enc(client.optString("id"))}@$addr:$port?encryption=none&$query#$name"
            "vmess" -> {
                // vmess ignores the query string and carries raw values in base64 JSON; reality
                // security yields an empty tls field.
                val payload = JSONObject()
                    .put("v", "2")
                    .put("ps", client.optString("email"))
                    .put("add", host)
                    .put("port", "$port")
                    .put("id", client.optString("id"))
                    .put("aid", "0")
                    .put("scy", "auto")
                    .put("net", net)
                    .put("type", "none")
                    .put("tls", if (security == "tls") "tls" else "")
                    .put("sni", q["sni"].orEmpty())
                    .put("host", q["host"].orEmpty())
                    .put("path", q["path"].orEmpty())
                "vmess://" + Base64.getEncoder().encodeToString(payload.toString().toByteArray())
            }
            "trojan" -> "trojan://${enc(client.optString("password"))}@$addr:$port?$query#$name"
            "shadowsocks" -> {
                val method = inbound.optJSONObject("settings")?.optString("method").orEmpty()
                if (method.isBlank()) return ""
                val cred = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    "$method:${client.optString("password")}".toByteArray(),
                )
                "ss://$cred@$addr:$port#$name"
            }
            else -> ""
        }
    }
}
