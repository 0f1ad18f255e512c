/*
 * Reads and checks VPN client records held as JSON objects. `status` derives a state key that
 * `label` turns into Russian display text, and `quota` turns typed GiB into the byte count stored
 * as `quotaBytes`. `validate` reuses `inboundIds` to check a client against known inbounds and
 * other clients before saving, reporting failures through `require` messages.
 */
package dev.xray.manager

import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64

object ClientTools {
    /**
     * The `inboundIds` array wins, with duplicates dropped. Otherwise the single `inboundId` is
     * used, giving an empty list when it is blank or absent.
     */
    fun inboundIds(client: JSONObject): List<String> {
        val array = client.optJSONArray("inboundIds")
            ?: return listOf(client.optString("inboundId")).filter(String::isNotBlank)
        return (0 until array.length()).map { array.get(it).toString() }.distinct()
    }
    /**
     * Checks run in order disabled, expired, quota. `now` is in seconds, and a non-positive
     * `expiresAt` or `quotaBytes` means no limit. For example, `quotaBytes` 100 with `usedBytes`
     * 100 gives "quota".
     */
    fun status(client: JSONObject, now: Long = System.currentTimeMillis() / 1000): String = when {
        !client.optBoolean("enabled", true) -> "disabled"
        client.optLong("expiresAt") > 0 && client.optLong("expiresAt") <= now -> "expired"
        client.optLong("quotaBytes") > 0 && client.optLong("usedBytes") >= client.optLong("quotaBytes") -> "quota"
        else -> "active"
    }
    fun label(status: String): String = when (status) {
        "disabled" -> "Отключён"
        "expired" -> "Срок истёк"
        "quota" -> "Лимит исчерпан"
        else -> "Включён"
    }
    /**
     * 24 random bytes encode to 32 URL-safe characters.
     */
    fun password(): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })
    /**
     * A blank value gives 0, meaning no limit. "1,5" parses as 1.5 GiB and returns 1610612736
     * bytes.
     */
    fun quota(value: String): Long {
        if (value.isBlank()) return 0
        val gib = value.trim().replace(',', '.').toDoubleOrNull()
        // The upper bound is 2^33 GiB, which is 2^63 bytes, so the product stays within the range
        // of `Long`.
        require(gib != null && gib.isFinite() && gib >= 0 && gib < 8 * 1024 * 1024 * 1024.0) {
            "Укажите корректный неотрицательный лимит трафика"
        }
        return (gib * 1024 * 1024 * 1024).toLong()
    }
    fun validate(client: JSONObject, inbounds: List<JSONObject>, existing: List<JSONObject>) {
        val email = client.optString("email").trim()
        require(email.isNotEmpty() && email.length <= 128 && email.none(Char::isISOControl)) {
            "Имя клиента: от 1 до 128 символов без управляющих знаков"
        }
        // Names are compared ignoring case, and the record with the same id is excluded so that
        // editing a client keeps its own name.
        require(existing.none { it.optString("id") != client.optString("id") && it.optString("email").equals(email, true) }) {
            "Клиент с таким именем уже существует"
        }
        val selected = inboundIds(client)
        require(selected.isNotEmpty()) { "Выберите хотя бы одно VPN-подключение" }
        // Every selected id must match a known inbound; otherwise validation fails.
        val protocols = selected.map { id -> requireNotNull(inbounds.find { it.optString("id") == id }) {
            "Выбранное подключение больше не существует"
        }.optString("protocol") }
        // A UUID in 8-4-4-4-12 hex form is needed only when some selected inbound uses vless or
        // vmess.
        if (protocols.any { it == "vless" || it == "vmess" }) {
            require(Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(client.optString("uuid"))) {
                "Укажите корректный UUID или создайте новый"
            }
        }
        if (protocols.any { it == "trojan" || it == "shadowsocks" || it == "socks" || it == "http" }) {
            require(client.optString("password").isNotBlank()) { "Укажите или сгенерируйте пароль протокола" }
        }
        require(client.optLong("quotaBytes") >= 0) { "Лимит не может быть отрицательным" }
    }
}
