/*
 * Packs a VpnSnapshot into a password-protected JSON envelope, and reads back either that envelope
 * or a raw SQLite database, ZIP archive or plain Xray JSON config. encrypt validates the snapshot
 * and derives an AES-GCM key from the password and a fresh salt. It encrypts an inner JSON holding
 * kind, info, fingerprint and Base64 payload, then wraps it with the KDF parameters, salt and IV.
 * decode sniffs the raw formats first, then checks the envelope header, decrypts, rebuilds the
 * snapshot and compares its fingerprint before validating. derive zeroes the caller's password
 * array, so each array serves one derivation.
 */
package dev.xray.manager

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object VpnBackupCodec {
    /**
     * Base64 and JSON framing make an envelope roughly a third larger than its payload, so a 24 MB
     * payload still fits within the 48 MB file limit.
     */
    const val MAX_FILE = 48 * 1024 * 1024
    const val MAX_PAYLOAD = 24 * 1024 * 1024
    private const val FORMAT = "xray-manager-vpn-backup"
    /**
     * Passed as GCM associated data on both encrypt and decode, so changing this string makes
     * every existing backup fail authentication.
     */
    private val aad = "$FORMAT:1".toByteArray(Charsets.UTF_8)

    fun readBounded(stream: InputStream, limit: Int = MAX_FILE): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // The check runs before writing and uses Long arithmetic. A stream of exactly limit
            // bytes is accepted, and one more byte throws; the default limit reports as 48 МБ.
            if (output.size().toLong() + read > limit) {
                throw IllegalArgumentException("Файл превышает допустимый размер (${limit / 1024 / 1024} МБ)")
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    fun encrypt(snapshot: VpnSnapshot, password: CharArray): ByteArray {
        require(password.size >= 12) { "Пароль резервной копии должен быть не короче 12 символов" }
        validate(snapshot)
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // derive wipes the password here, so the caller's array is zeroed once encrypt returns.
        // The IV is generated by the provider during init and read back later from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, derive(password, salt))
        cipher.updateAAD(aad)
        val inner = JSONObject()
            .put("kind", snapshot.kind)
            .put("info", snapshot.info)
            .put("sha256", snapshot.fingerprint())
            .put("payload", b64(snapshot.bytes))
            .toString()
            .toByteArray(Charsets.UTF_8)
        val encrypted = cipher.doFinal(inner)
        // Clears the plaintext byte copy as soon as it has been encrypted.
        inner.fill(0)
        return JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("kdf", "PBKDF2-HMAC-SHA256")
            .put("iterations", 310_000)
            .put("salt", b64(salt))
            .put("iv", b64(cipher.iv))
            .put("ciphertext", b64(encrypted))
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    fun decode(file: ByteArray, password: CharArray): VpnSnapshot {
        require(file.size <= MAX_FILE) { "Файл превышает 48 МБ" }
        // Only files longer than the 16-byte SQLite header match. They are returned unencrypted as
        // a panel snapshot, and the unused password is cleared.
        if (file.size > 16 && file.copyOfRange(0, 16).toString(Charsets.ISO_8859_1) == "SQLite format 3\u0000") {
            password.fill('\u0000')
            return VpnSnapshot("panel", file, JSONObject().put("raw", true)).also { validate(it) }
        }
        // Raw ZIP archive, recognised by its "PK" signature.
        if (file.size > 4 && file[0] == 'P'.code.toByte() && file[1] == 'K'.code.toByte()) {
            password.fill('\u0000')
            return VpnSnapshot("standalone", file, JSONObject().put("raw", true)).also { validate(it) }
        }
        // A leading UTF-8 BOM is stripped, and any parse failure becomes a single
        // IllegalArgumentException listing the accepted inputs.
        val root = try { JSONObject(file.toString(Charsets.UTF_8).removePrefix("\uFEFF")) } catch (e: Exception) {
            throw IllegalArgumentException("Нужен файл .xraybackup, архив Xray Manager, x-ui.db или конфигурация Xray JSON")
        }
        if (root.optString("format") != FORMAT) {
            // A plain Xray JSON config without the wrapper is accepted as an xray-config snapshot.
            password.fill('\u0000')
            if (root.optJSONArray("inbounds") != null) {
                // The config is re-serialised from the parsed object, so the stored bytes are
                // normalised JSON rather than the original text.
                return VpnSnapshot("xray-config", root.toString().toByteArray(Charsets.UTF_8), JSONObject().put("raw", true)).also { validate(it) }
            }
            throw IllegalArgumentException("Файл не является резервной копией VPN или конфигурацией Xray")
        }
        // The header must carry exactly the values encrypt writes; anything else is rejected
        // before key derivation.
        if (root.optInt("version") != 1 || root.optInt("iterations") != 310_000 || root.optString("kdf") != "PBKDF2-HMAC-SHA256") {
            throw IllegalArgumentException("Неподдерживаемая версия защищённой копии")
        }
        val salt = root.getString("salt").unb64(); val iv = root.getString("iv").unb64()
        if (salt.size != 16 || iv.size != 12) throw IllegalArgumentException("Повреждён заголовок резервной копии")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, derive(password, salt), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)
        // A wrong password and a tampered file both fail the GCM tag check, so they produce the
        // same message.
        val decrypted = try { cipher.doFinal(root.getString("ciphertext").unb64()) } catch (e: GeneralSecurityException) {
            throw IllegalArgumentException("Неверный пароль или файл резервной копии повреждён")
        }
        val inner = try {
            JSONObject(decrypted.toString(Charsets.UTF_8))
        } finally {
            // Wipe the decrypted plaintext.
            decrypted.fill(0)
        }
        val snapshot = VpnSnapshot(
            kind = inner.getString("kind"),
            bytes = inner.getString("payload").unb64(),
            info = inner.optJSONObject("info") ?: JSONObject()
        )
        // The stored value was produced by the same fingerprint call in encrypt, so a mismatch
        // means the payload or kind differs from what was encrypted.
        if (snapshot.fingerprint() != inner.getString("sha256")) throw IllegalArgumentException("Контрольная сумма копии не совпала")
        validate(snapshot)
        return snapshot
    }

    fun validate(snapshot: VpnSnapshot) {
        // Empty payloads are rejected as well as oversized ones.
        require(snapshot.bytes.size in 1..MAX_PAYLOAD) { "Резервная копия должна быть не больше 24 МБ" }
        require(snapshot.kind in setOf("standalone", "panel", "xray-config")) { "Неизвестный тип резервной копии" }
        if (snapshot.kind == "xray-config") {
            JSONObject(snapshot.bytes.toString(Charsets.UTF_8)).optJSONArray("inbounds") ?: throw IllegalArgumentException("В JSON нет массива inbounds")
        }
        if (snapshot.kind == "standalone") {
            val entries = mutableSetOf<String>()
            // Only the three known names are allowed, each once; metadata.json is optional.
            // Decompressed bytes are summed across all entries while reading, so an archive
            // expanding past 64 MiB stops without being fully inflated.
            ZipInputStream(ByteArrayInputStream(snapshot.bytes)).use { zip ->
                var bytes = 0L
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    require(name in setOf("metadata.json", "config.json", "manager.db") && entries.add(name)) { "Архив содержит посторонние или повторяющиеся файлы" }
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) { val n = zip.read(buffer); if (n < 0) break; bytes += n; require(bytes <= 64L * 1024 * 1024) { "Распакованный архив слишком большой" } }
                }
            }
            require(entries.containsAll(listOf("config.json", "manager.db"))) { "Нужна полная копия Xray Manager (config.json + manager.db)" }
        }
        if (snapshot.kind == "panel") {
            // The check inspects at most the first 4096 bytes. It accepts an SQLite header, a
            // PGDMP custom dump, or SQL text that starts with "--" and mentions PostgreSQL within
            // that window.
            val header = snapshot.bytes.copyOfRange(0, minOf(snapshot.bytes.size, 4096)).toString(Charsets.ISO_8859_1)
            require(header.startsWith("SQLite format 3\u0000") || header.startsWith("PGDMP") || (header.startsWith("--") && header.contains("PostgreSQL"))) {
                "В файле нет базы 3x-UI"
            }
        }
    }

    fun assertCompatible(snapshot: VpnSnapshot, targetKind: String) {
        // Apart from same-kind restores, the only accepted pairing is an xray-config snapshot
        // going to a standalone target.
        require(snapshot.kind == targetKind || (snapshot.kind == "xray-config" && targetKind == "standalone")) {
            "Тип копии (${snapshot.kind}) не подходит получателю ($targetKind). База 3x-UI восстанавливается в 3x-UI; полная копия Xray Manager — в самостоятельный Xray."
        }
    }

    /**
     * Returns 64 lowercase hex characters.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The 310,000 iterations and 256-bit key length must match the header values decode insists
     * on. The finally block clears both the spec's copy and the caller's array, even if derivation
     * throws.
     */
    internal fun derive(pass: CharArray, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(pass, salt, 310_000, 256)
        try {
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            spec.clearPassword()
            // Wipe the caller's password once the key has been derived.
            pass.fill('\u0000')
        }
    }
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    /**
     * Malformed Base64 throws IllegalArgumentException, which callers see like the other format
     * errors.
     */
    private fun String.unb64(): ByteArray = Base64.getDecoder().decode(this)
}
