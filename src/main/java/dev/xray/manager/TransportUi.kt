/*
 * Compose forms that edit the JSON text of an Xray inbound's stream settings and protocol
 * settings. The caller owns the string: it passes it in as value and takes each new version back
 * through onChange. Every edit parses the current string again, changes one key, and returns the
 * whole object indented by two spaces. For REALITY, the transport form asks the caller for a
 * server key pair through onGenerate and waits for the keys to arrive in generatedKeys. The
 * private helpers at the end do all the parsing and rewriting, so fields the form does not show
 * are carried through unchanged.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

/**
 * Renders form fields for the current network and security values, plus a toggle that shows the
 * full streamSettings JSON.
 */
@Composable
fun TransportFormUi(
    value: String,
    onChange: (String) -> Unit,
    generatedKeys: JSONObject,
    onGenerate: () -> Unit,
    canGenerate: Boolean
) {
    // Set by the generate button and disables it. It is cleared when keys are applied or when
    // canGenerate becomes true.
    var waitingKeys by remember { mutableStateOf(false) }
    // Kept only in composition state for display. The form never reads it back from value, so it
    // stays blank until a key pair is generated here.
    var publicKey by remember { mutableStateOf("") }
    // Applies a freshly generated server key pair once it arrives
    LaunchedEffect(generatedKeys) {
        // Keys are applied only after this form asked for them and a non-blank private key came
        // back. Any other change to generatedKeys is ignored, and waitingKeys stays true until
        // such keys arrive or the request ends without them.
        if (waitingKeys && generatedKeys.optString("privateKey").isNotBlank()) {
            // Starts from the current text so that fields other than the REALITY keys keep their
            // values.
            val json = JSONObject(value)
            val reality = json.optJSONObject("realitySettings") ?: JSONObject()
            reality.put("privateKey", generatedKeys.optString("privateKey"))
            val shortIds = reality.optJSONArray("shortIds")
            // A short ID is added only when the array is missing or empty. Existing IDs are kept.
            if ((shortIds?.length() ?: 0) == 0) {
                // Eight random bytes become 16 lowercase hex characters. Masking with 0xff keeps
                // negative bytes in range, so -1 formats as "ff".
                reality.put("shortIds", JSONArray().put(ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it.toInt() and 0xff) }))
            }
            // Share links read the public half from realitySettings.settings.publicKey.
            reality.put("settings", (reality.optJSONObject("settings") ?: JSONObject()).put("publicKey", generatedKeys.optString("publicKey")))
            json.put("realitySettings", reality)
            publicKey = generatedKeys.optString("publicKey")
            waitingKeys = false
            onChange(json.toString(2))
        }
    }
    // A request that ended without keys, such as a failed one, lets the button ask again.
    LaunchedEffect(canGenerate) { if (canGenerate) waitingKeys = false }
    // The text is parsed again only when it changes. It becomes null if it is not a JSON object.
    val stream = remember(value) { runCatching { JSONObject(value) }.getOrNull() }
    if (stream == null) {
        Text("Проверьте streamSettings в JSON-редакторе.", color = uiAmber, fontSize = 12.sp)
        // Stops here so that no field is built from text that cannot be parsed.
        return
    }
    // A missing or blank network counts as tcp, and a missing or blank security counts as none.
    val network = stream.optString("network", "tcp").ifBlank { "tcp" }
    val security = stream.optString("security", "none").ifBlank { "none" }
    Text("Транспорт и защита", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))

    // The current network is appended and duplicates are removed, so a value not in the list, such
    // as "quic", still appears as an option labelled with its own name.
    val networks = (listOf("tcp", "ws", "grpc", "xhttp", "httpupgrade", "kcp") + network).distinct().map {
        it to when (it) { "ws" -> "WebSocket"; "grpc" -> "gRPC"; "xhttp" -> "XHTTP"; "httpupgrade" -> "HTTPUpgrade"; "kcp" -> "mKCP"; "tcp" -> "TCP / RAW"; else -> it }
    }
    // Replaces only the top-level key. Existing settings sections for other transports stay in the
    // JSON.
    ChoiceField("Транспорт", network, networks) { edit(onChange, value, "network", it) }
    ChoiceField("Защита соединения", security, listOf("none" to "Без TLS", "tls" to "TLS", "reality" to "REALITY")) {
        edit(onChange, value, "security", it)
    }

    when (network) {
        "ws" -> {
            val ws = stream.optJSONObject("wsSettings")
            // optString returns "" when wsSettings exists without a path, so "/" is shown only
            // when the whole section is missing.
            FormField(ws?.optString("path") ?: "/", { nested(value, onChange, "wsSettings", "path", it) }, "Путь WebSocket", "Например, /vpn")
            FormField(ws?.optJSONObject("headers")?.optString("Host").orEmpty(), {
                // Host sits two levels deep under wsSettings.headers, and both objects are created
                // if they are missing.
                val json = JSONObject(value); val section = json.optJSONObject("wsSettings") ?: JSONObject()
                val headers = section.optJSONObject("headers") ?: JSONObject()
                // Blank input removes the key instead of storing an empty header.
                if (it.isBlank()) headers.remove("Host") else headers.put("Host", it)
                section.put("headers", headers); json.put("wsSettings", section); onChange(json.toString(2))
            }, "Заголовок Host", "Если требуется на стороне сервера")
        }
        "xhttp" -> {
            val xhttp = stream.optJSONObject("xhttpSettings")
            FormField(xhttp?.optString("path") ?: "/", { nested(value, onChange, "xhttpSettings", "path", it) }, "Путь XHTTP")
            FormField(xhttp?.optString("host").orEmpty(), { nested(value, onChange, "xhttpSettings", "host", it) }, "Хост XHTTP")
            // An absent or blank mode is shown as auto.
            ChoiceField("Режим XHTTP", xhttp?.optString("mode")?.ifBlank { "auto" } ?: "auto", listOf("auto", "packet-up", "stream-up", "stream-one").map { it to it }) {
                nested(value, onChange, "xhttpSettings", "mode", it)
            }
        }
        "grpc" -> {
            val grpc = stream.optJSONObject("grpcSettings")
            FormField(grpc?.optString("serviceName").orEmpty(), { nested(value, onChange, "grpcSettings", "serviceName", it) }, "Имя службы gRPC")
        }
        "httpupgrade" -> {
            val upgrade = stream.optJSONObject("httpupgradeSettings")
            FormField(upgrade?.optString("path") ?: "/", { nested(value, onChange, "httpupgradeSettings", "path", it) }, "Путь HTTPUpgrade")
            FormField(upgrade?.optString("host").orEmpty(), { nested(value, onChange, "httpupgradeSettings", "host", it) }, "Хост HTTPUpgrade")
        }
        "kcp" -> Text("Параметры mKCP можно изменить в расширенном JSON. Совместимость проверяется версией Xray на сервере.", color = uiMuted, fontSize = 11.sp)
    }

    if (security == "tls") {
        val tls = stream.optJSONObject("tlsSettings")
        FormField(tls?.optString("serverName").orEmpty(), { nested(value, onChange, "tlsSettings", "serverName", it) }, "Имя сервера / SNI", "Если требуется конфигурацией")
        // The array is shown as comma-separated text and split back into an array on each edit.
        FormField(tls.joined("alpn"), { nested(value, onChange, "tlsSettings", "alpn", strings(it)) }, "ALPN", "Через запятую: h2, http/1.1")

        // Only the first certificate entry is shown and edited.
        val certificate = tls?.optJSONArray("certificates")?.optJSONObject(0)
        FormField(certificate?.optString("certificateFile").orEmpty(), { certSet(value, onChange, "certificateFile", it) }, "Путь сертификата на сервере", "Например, /etc/xray/cert/fullchain.pem")
        FormField(certificate?.optString("keyFile").orEmpty(), { certSet(value, onChange, "keyFile", it) }, "Путь приватного ключа сертификата", "Файл должен быть доступен службе Xray")
    }

    if (security == "reality") {
        val reality = stream.optJSONObject("realitySettings")
        // Shows dest when it is non-blank and falls back to target otherwise.
        FormField(reality?.optString("dest")?.ifBlank { null } ?: reality?.optString("target").orEmpty(), {
            // Writes to target only when the config already uses target and not dest. For example,
            // {"target":"a:443"} keeps target, and every other case writes dest.
            val field = if (reality != null && reality.has("target") && !reality.has("dest")) "target" else "dest"
            nested(value, onChange, "realitySettings", field, it)
        }, "Целевой сайт REALITY", "Домен:порт, например example.com:443")
        FormField(reality.joined("serverNames"), { nested(value, onChange, "realitySettings", "serverNames", strings(it)) }, "Разрешённые имена сервера / SNI", "Несколько доменов через запятую")
        FormField(reality?.optString("privateKey").orEmpty(), { nested(value, onChange, "realitySettings", "privateKey", it) }, "Приватный ключ X25519", "Серверный ключ REALITY", isSecret = true)

        // The button stays disabled while keys are awaited. Its result comes back through
        // generatedKeys and the first LaunchedEffect.
        OutlinedButton(onClick = { waitingKeys = true; onGenerate() }, enabled = canGenerate && !waitingKeys) {
            Text(if (waitingKeys) "Создаём ключи…" else "Создать пару ключей на сервере", fontSize = 12.sp)
        }
        if (publicKey.isNotBlank()) {
            Text("Публичный ключ для клиентов", color = uiMuted, fontSize = 11.sp)
            SelectionContainer { Text(publicKey, color = uiCyan, fontFamily = FontFamily.Monospace, fontSize = 11.sp) }
        }
        FormField(reality.joined("shortIds"), { nested(value, onChange, "realitySettings", "shortIds", strings(it)) }, "Short IDs", "Шестнадцатеричные значения через запятую")
        // Stored as a JSON boolean, and treated as false when absent.
        SwitchRow("Отладочные сообщения REALITY", reality?.optBoolean("show", false) ?: false, { nested(value, onChange, "realitySettings", "show", it) })
    }

    // Local toggle. The raw editor is hidden by default.
    var raw by remember { mutableStateOf(false) }
    TextButton(onClick = { raw = !raw }) { Text(if (raw) "Скрыть JSON транспорта" else "Дополнительные параметры транспорта") }
    if (raw) JsonField(value, onChange, "streamSettings", 7)
}

/**
 * Shows fields for vless, vmess, trojan, shadowsocks and socks settings. Other protocols get only
 * the raw settings editor, which starts open.
 */
@Composable
fun ProtocolFormUi(protocol: String, value: String, onChange: (String) -> Unit) {
    val json = remember(value) { runCatching { JSONObject(value) }.getOrNull() }
    // Text that cannot be parsed gets only the raw editor, so it can be repaired.
    if (json == null) { JsonField(value, onChange, "settings"); return }
    if (protocol in listOf("vless", "vmess", "trojan")) {
        Text("Клиенты: ${json.optJSONArray("clients")?.length() ?: 0}. Добавляйте и редактируйте их в разделе «Клиенты».", color = uiMuted, fontSize = 12.sp, lineHeight = 19.sp)
        if (protocol == "vless") FormField(json.optString("decryption", "none"), { edit(onChange, value, "decryption", it) }, "Расшифрование VLESS", "Обычно none")
    }
    if (protocol == "shadowsocks") {
        // The current method is appended so that a method not in the list stays selectable. The
        // blank filter drops the empty entry added when no method is set.
        ChoiceField("Шифрование Shadowsocks", json.optString("method", "aes-128-gcm"), (listOf("aes-128-gcm", "aes-256-gcm", "chacha20-ietf-poly1305", "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm") + json.optString("method")).filter { it.isNotBlank() }.distinct().map { it to it }) { edit(onChange, value, "method", it) }
        FormField(json.optString("password"), { edit(onChange, value, "password", it) }, "Пароль Shadowsocks", isSecret = true)
        // The switch is on whenever the network contains "udp". Turning it off writes "tcp", so a
        // stored value of "udp" alone becomes "tcp".
        SwitchRow("UDP", json.optString("network", "tcp").contains("udp"), { edit(onChange, value, "network", if (it) "tcp,udp" else "tcp") })
    }
    if (protocol == "socks") {
        ChoiceField("Авторизация SOCKS", json.optString("auth", "noauth"), listOf("noauth" to "Без авторизации", "password" to "Логин и пароль")) { edit(onChange, value, "auth", it) }
        SwitchRow("UDP", json.optBoolean("udp", false), { edit(onChange, value, "udp", it) })
    }
    // The editor starts open only for protocols that have no form fields above.
    var raw by remember { mutableStateOf(protocol !in listOf("vless", "vmess", "trojan", "shadowsocks", "socks")) }
    TextButton(onClick = { raw = !raw }) { Text(if (raw) "Скрыть параметры протокола" else "Все параметры протокола") }
    if (raw) JsonField(value, onChange, "settings", 6)
}

/**
 * Sets one top-level key and returns the re-serialized object.
 */
private fun edit(onChange: (String) -> Unit, value: String, key: String, v: Any) = onChange(JSONObject(value).put(key, v).toString(2))
/**
 * Creates the section if it is absent and keeps the section's other fields.
 */
private fun nested(value: String, onChange: (String) -> Unit, section: String, field: String, v: Any) { val root = JSONObject(value); root.put(section, (root.optJSONObject(section) ?: JSONObject()).put(field, v)); onChange(root.toString(2)) }
/**
 * Splits on commas and newlines, trims, and drops empty pieces. For example, " h2, ,http/1.1"
 * becomes ["h2","http/1.1"].
 */
private fun strings(s: String): JSONArray = JSONArray(s.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() })
/**
 * Returns an empty string when the object is null or has no such array. Elements are joined with
 * ", ".
 */
private fun JSONObject?.joined(key: String): String {
    val array = this?.optJSONArray(key) ?: return ""
    return (0 until array.length()).joinToString(", ") { array.optString(it) }
}
/**
 * Creates tlsSettings, the certificates array and its first entry as needed, then sets one key on
 * that entry.
 */
private fun certSet(value: String, onChange: (String) -> Unit, key: String, v: String) {
    val root = JSONObject(value)
    val tls = root.optJSONObject("tlsSettings") ?: JSONObject()
    val certs = tls.optJSONArray("certificates") ?: JSONArray()
    val cert = certs.optJSONObject(0) ?: JSONObject()
    cert.put(key, v)
    // Replaces index 0, or adds it when the array was empty. Later certificate entries are left as
    // they are.
    certs.put(0, cert)
    tls.put("certificates", certs)
    root.put("tlsSettings", tls)
    onChange(root.toString(2))
}
