/*
 * Maps each ServerProfile field to a JSON key of the same name and back, and checks field values
 * against character allowlists and numeric ranges. encode writes every field. decode requires only
 * id and host and fills any other absent key with a default. validate uses require, so the first
 * failing check throws IllegalArgumentException with a message meant for the user. When stored is
 * true and the profile neither remembers login nor reports hasLogin, the credential checks are
 * skipped.
 */
package dev.xray.manager

import org.json.JSONException
import org.json.JSONObject

/** Converts server profiles to and from JSON and validates their fields. */
object ProfileCodec {
    /**
     * The key names here match the ones decode reads, and secrets such as password, privateKey and
     * panelToken are written as well.
     */
    @Throws(JSONException::class)
    fun encode(p: ServerProfile): JSONObject = JSONObject()
        .put("id", p.id)
        .put("name", p.name)
        .put("host", p.host)
        .put("port", p.port)
        .put("username", p.username)
        .put("auth", p.auth)
        .put("password", p.password)
        .put("privateKey", p.privateKey)
        .put("passphrase", p.passphrase)
        .put("mode", p.mode)
        .put("panelPort", p.panelPort)
        .put("panelBasePath", p.panelBasePath)
        .put("panelUsername", p.panelUsername)
        .put("panelPassword", p.panelPassword)
        .put("panelToken", p.panelToken)
        .put("panelTls", p.panelTls)
        .put("helperPort", p.helperPort)
        .put("panelAutoDetect", p.panelAutoDetect)
        .put("panelDiscovered", p.panelDiscovered)
        .put("panelListen", p.panelListen)
        .put("panelDomain", p.panelDomain)
        .put("panelSubscriptionBase", p.panelSubscriptionBase)
        .put("rememberLogin", p.rememberLogin)

    /**
     * getString throws JSONException when id or host is missing. Other keys fall back to defaults:
     * a missing port gives 22, panelPort gives 2053 and helperPort gives 18765. A plain optString
     * gives an empty string.
     */
    fun decode(j: JSONObject): ServerProfile = ServerProfile(
        id = j.getString("id"), name = j.optString("name"), host = j.getString("host"),
        port = j.optInt("port", 22), username = j.optString("username", "root"),
        auth = j.optString("auth", "password"), password = j.optString("password"),
        privateKey = j.optString("privateKey"), passphrase = j.optString("passphrase"),
        mode = j.optString("mode", "auto"), panelPort = j.optInt("panelPort", 2053),
        panelBasePath = j.optString("panelBasePath", "/"), panelUsername = j.optString("panelUsername"),
        panelPassword = j.optString("panelPassword"), panelToken = j.optString("panelToken"),
        panelTls = j.optBoolean("panelTls", false), helperPort = j.optInt("helperPort", 18765),
        panelAutoDetect = j.optBoolean("panelAutoDetect", true), panelDiscovered = j.optBoolean("panelDiscovered", false),
        panelListen = j.optString("panelListen", "127.0.0.1"), panelDomain = j.optString("panelDomain"),
        panelSubscriptionBase = j.optString("panelSubscriptionBase"), rememberLogin = j.optBoolean("rememberLogin", true)
    )

    /** Enforce allowlists on every profile field. */
    fun validate(p: ServerProfile, stored: Boolean = false) {
        // Allows 1 to 80 letters, digits, underscores or hyphens, so an id such as "my server"
        // fails on the space.
        require(Regex("[A-Za-z0-9_-]{1,80}").matches(p.id)) { "Некорректный идентификатор профиля" }
        require(p.name.isNotBlank()) { "Укажите название сервера" }
        require(Regex("[A-Za-z0-9._:-]{1,253}").matches(p.host)) { "Укажите IP-адрес или домен без пробелов и схемы https://" }
        // All three ports are checked in one require, so the message does not say which port is
        // out of range.
        require(p.port in 1..65535 && p.panelPort in 1..65535 && p.helperPort in 1..65535) { "Порт должен быть от 1 до 65535" }
        require(Regex("[A-Za-z0-9_.@-]{1,128}").matches(p.username)) { "Проверьте имя пользователя SSH" }
        require(p.auth in setOf("password", "key")) { "Неизвестный способ входа" }
        require(p.mode in setOf("auto", "panel", "standalone")) { "Неизвестный режим управления" }
        // Rejects query and fragment markers, backslashes, and CR or LF line breaks in the base
        // path.
        require(!p.panelBasePath.contains(Regex("[?#\\\\\r\n]"))) { "Проверьте путь панели" }
        // Only a whole ".." segment is refused: "/a/../b" splits into "", "a", "..", "b" and
        // fails, while "/a..b" passes.
        require(p.panelBasePath.split('/').none { it == ".." }) { "Недопустимый путь панели" }
        require(Regex("[A-Za-z0-9.:-]{1,253}").matches(p.panelListen)) { "Проверьте адрес панели" }
        // A blank domain is allowed; otherwise it uses the same allowlist as panelListen.
        require(p.panelDomain.isBlank() || Regex("[A-Za-z0-9.:-]{1,253}").matches(p.panelDomain)) { "Проверьте адрес панели" }
        // A stored profile without remembered login data needs no credentials.
        if (stored && !p.rememberLogin && !p.hasLogin) return
        // Accept only private-key PEM for SSH key authentication.
        if (p.auth == "key") {
            // The check uses contains, so only a private-key header has to appear somewhere and
            // the key body is not checked. A "PUBLIC KEY" header does not match. In the password
            // branch, any non-empty password passes.
            require(p.privateKey.length < 1_048_576 && p.privateKey.contains(Regex("-----BEGIN (OPENSSH |RSA |EC |ENCRYPTED )?PRIVATE KEY-----"))) {
                "Нужен приватный SSH-ключ OpenSSH/PEM. Профиль Amnezia или ключ WireGuard не подходит для SSH."
            }
        } else require(p.password.isNotEmpty()) { "Введите пароль SSH" }
    }
}
