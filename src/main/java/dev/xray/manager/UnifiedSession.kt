/*
 * Serves JSON operation requests for the interface: local operations (profiles, saved logins, QR
 * matrices, lock settings) are answered directly, and all other operations go over an SSH
 * connection to a remote Python worker. Requests run one at a time under a mutex, and each waits
 * until the manager state is unlocked. A connection needs two steps. First, "fingerprint" probes
 * the host key and records the pending host, port and pin. Then "connect" accepts only that pin
 * and that host and port. The transport, the worker and the active profile are set together in
 * connect and cleared together by closeConnection.
 */
package dev.xray.manager

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.zip.DeflaterOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Its constructor takes the Android context, used to read worker assets, and the ManagerViewModel,
 * which supplies the lock state, the vault and profile refreshes.
 */
class UnifiedSession(
    private val context: Context,
    private val manager: ManagerViewModel,
) : ViewModel() {
    /**
     * Set only after a successful SSH connect and reset by closeConnection; active holds the
     * credentials the connection was opened with, not the vault copy.
     */
    private var transport: SshTransport? = null
    private var worker: WorkerChannel? = null
    private var active: ServerProfile? = null
    /**
     * Filled by the "fingerprint" operation; pendingPin is cleared after a successful connect, so
     * the next connect needs a new probe.
     */
    private var pendingHost = ""
    private var pendingPort = 22
    private var pendingPin = ""
    /**
     * Serializes request calls, so handle never runs concurrently and the mutable fields above
     * change from one request at a time.
     */
    private val guard = Mutex()
    /**
     * Built on first use and then reused for every later connection in this session.
     */
    private val command by lazy { workerCommand(context) }
    /**
     * Empty means no resumable session; rememberSession sets it, and both a successful connect and
     * closeConnection clear it.
     */
    private var resumeId = ""
    val vault get() = manager.interfaceVault()

    /**
     * The lock is held while waiting for an unlocked state, so requests queued behind it also
     * wait; handle then runs on the IO dispatcher, and any Exception becomes an {"error": message}
     * object instead of propagating.
     */
    suspend fun request(data: JSONObject): JSONObject = guard.withLock {
        manager.state.first { !it.locked }
        withContext(Dispatchers.IO) {
            try {
                handle(data)
            } catch (error: Exception) {
                // Secrets from the request and the active profile are masked before the message is returned.
                var message = error.message ?: "Не удалось выполнить операцию"
                // Masks request values only when they are longer than three characters; a password
                // "abcd" is replaced in the message, while "abc" stays as is.
                listOf("password", "key", "passphrase", "panelPass", "panelToken")
                    .mapNotNull { name -> data.optString(name).takeIf { it.length > 3 } }
                    .forEach { secret -> message = message.replace(secret, "[скрыто]") }
                // Masks the stored secrets of the current connection the same way, even when the
                // request did not carry them.
                active?.let { profile ->
                    listOf(profile.password, profile.privateKey, profile.passphrase, profile.panelPassword, profile.panelToken)
                        .filter { it.length > 3 }
                        .forEach { secret -> message = message.replace(secret, "[скрыто]") }
                }
                // Replaces the whole message, masked or not, with a fixed prompt to re-check the
                // fingerprint.
                if (error is HostKeyRequired) {
                    message = "Ключ SSH изменился после проверки. Сверьте отпечаток сервера заново."
                }
                // Caps the returned text at 1200 characters.
                JSONObject().put("error", message.take(1200))
            }
        }
    }

    /**
     * Known local operations return from inside the when; any other op falls through to
     * forwarding, which needs an active connection.
     */
    private fun handle(data: JSONObject): JSONObject {
        val op = data.getString("op")
        // For "login", resumed is true only when a resume id exists, the request sends the same
        // id, and the transport still reports itself connected.
        when (op) {
            "login" -> return JSONObject()
                .put("session", "android-local")
                .put("userId", 0)
                .put("role", "device")
                .put("lastServerId", vault.lastConnectedId() ?: "")
                .put("resumed", resumeId.isNotEmpty() && resumeId == data.optString("resumeId") && transport?.connected == true)
            "keepalive" -> return JSONObject()
            "androidSettings" -> return JSONObject().put("data", JSONObject()
                .put("lockEnabled", manager.state.value.lockEnabled)
                .put("delay", manager.state.value.lockDelaySeconds))
            "androidSecurity" -> {
                // optBoolean yields false when the flag is absent, so the change is refused unless
                // confirm is explicitly true.
                require(data.optBoolean("confirm")) { "Подтвердите изменение защиты" }
                manager.interfaceSecurity(data.getBoolean("enabled"), data.getInt("delay"))
                return JSONObject()
            }
            "qr" -> {
                val text = data.getString("value").toByteArray(Charsets.UTF_8)
                // The limit counts UTF-8 bytes, not characters: 1000 Cyrillic characters take 2000
                // bytes and pass, but 1200 would take 2400 and fail.
                require(text.size <= 2_200) { "Конфигурация слишком большая для QR" }
                // A requested size of 1×1 makes ZXing return its minimum size, which is one cell
                // per module plus the 4-module quiet zone on each side.
                val matrix = QRCodeWriter().encode(
                    data.getString("value"),
                    BarcodeFormat.QR_CODE,
                    1,
                    1,
                    mapOf(EncodeHintType.MARGIN to 4),
                )
                // Emits rows by y, each an array of booleans by x, where true marks a dark module.
                return JSONObject().put("data", JSONArray((0 until matrix.height).map { y ->
                    JSONArray((0 until matrix.width).map { x -> matrix.get(x, y) })
                }))
            }
            "logout" -> {
                // Drops the live connection before clearing stored logins, so no open session
                // keeps credentials that were just forgotten.
                closeConnection()
                vault.forgetLogins()
                manager.refreshStoredProfiles()
                return JSONObject()
            }
            "profileList" -> return profileList()
            "profileDelete" -> {
                require(data.optBoolean("confirm")) { "Подтвердите удаление профиля" }
                val profileId = data.getString("id")
                // Deleting the connected profile also closes its connection, so later forwarded
                // ops fail instead of using a profile that no longer exists.
                if (active?.id == profileId) closeConnection()
                vault.save(profiles().filterNot { it.id == profileId })
                manager.refreshStoredProfiles()
                return profileList()
            }
            "profileSave" -> return saveProfile(data)
            "nativeSavedLogin" -> {
                // Returns stored credentials only for a profile that remembers its login, has one,
                // and has a known host fingerprint; otherwise data is JSON null.
                val selected = profiles()
                    .firstOrNull { it.id == data.optString("id") && it.rememberLogin && it.hasLogin }
                    ?.takeIf { vault.fingerprint(it.host, it.port) != null }
                return JSONObject().put(
                    "data",
                    selected?.let { profile ->
                        JSONObject()
                            .put("id", profile.id)
                            .put("mode", "Server")
                            .put("credentials", credentials(profile))
                            .put("needsOtp", false)
                    } ?: JSONObject.NULL,
                )
            }
            "forgetNativeLogin" -> {
                // A missing id becomes an empty string, which matches no profile unless one has an
                // empty id.
                val profileId = data.optString("id")
                vault.save(profiles().map { profile ->
                    if (profile.id == profileId) profile.withoutLogin().copy(rememberLogin = false) else profile
                })
                manager.refreshStoredProfiles()
                return JSONObject()
            }
            "fingerprint" -> {
                val host = data.getString("host")
                val port = data.getInt("port")
                // Probing drops any current connection and overwrites the pending target, so a
                // connect must follow this probe and not an earlier one.
                val fingerprint = SshTransport.probe(host, port)
                closeConnection()
                pendingHost = host
                pendingPort = port
                pendingPin = fingerprint
                return JSONObject().put("fingerprint", fingerprint)
            }
            "connect" -> return connect(data)
            "disconnect" -> {
                closeConnection()
                return JSONObject()
            }
            "deviceKey" -> return JSONObject().put("key", vault.interfaceKey())
            "rememberSession" -> {
                // Saves the in-memory active profile, including the credentials used to connect
                // and any panel changes, and issues a fresh resume id on every call.
                val profile = active ?: throw RemoteFailure("Сначала подключитесь")
                val saved = profile.copy(rememberLogin = true)
                vault.save(profiles().filterNot { it.id == saved.id } + saved)
                vault.rememberConnected(saved.id)
                manager.refreshStoredProfiles()
                resumeId = UUID.randomUUID().toString()
                return JSONObject().put("resumeId", resumeId)
            }
        }
        // Any other operation is forwarded to the remote worker of the active connection.
        val profile = active ?: throw RemoteFailure("Подключитесь к серверу")
        val requestedProfileId = data.optString("profileId")
        // A non-empty profileId must match the connected profile; an empty one skips this check.
        if (requestedProfileId.isNotEmpty() && requestedProfileId != profile.id) {
            throw IllegalArgumentException("Сервер изменился. Подключитесь заново.")
        }
        val channel = worker ?: throw RemoteFailure("Подключитесь к серверу")
        val result = channel.exchange(data)
        // The three updates below change only the in-memory active profile; they reach the vault
        // only through a later rememberSession.
        if (op == "panelConnect" && result.optString("mode") == "3x-UI") {
            active = profile.copy(
                panelUsername = data.optString("panelUser"),
                panelPassword = data.optString("panelPass"),
                panelToken = data.optString("panelToken"),
            )
        }
        // After a successful panel password reset, the stored token is dropped and the new
        // username and password replace the old ones.
        if (op == "panelResetPassword" && result.optJSONObject("data")?.optBoolean("reset") == true) {
            active = profile.copy(
                panelUsername = data.getString("username"),
                panelPassword = data.getString("password"),
                panelToken = "",
            )
        }
        // A confirmed panel removal clears all panel credentials from the active profile.
        if (op == "panelRemove" && result.optJSONObject("data")?.optBoolean("removed") == true) {
            active = profile.copy(panelUsername = "", panelPassword = "", panelToken = "")
        }
        return result
    }

    private fun profiles() = vault.profiles()

    /**
     * Lists profiles without secrets; the fingerprint is empty for a host whose key the vault does
     * not hold.
     */
    private fun profileJson(profile: ServerProfile) = JSONObject()
        .put("id", profile.id)
        .put("name", profile.name)
        .put("host", profile.host)
        .put("port", profile.port)
        .put("user", profile.username)
        .put("fingerprint", vault.fingerprint(profile.host, profile.port).orEmpty())
        .put("nativeSaved", profile.rememberLogin && profile.hasLogin)

    private fun profileList() = JSONObject().put("profiles", JSONArray(profiles().map(::profileJson)))

    private fun find(data: JSONObject) = profiles().firstOrNull { it.id == data.optString("profileId") }

    /**
     * Editing an existing profile keeps its secrets and other fields and replaces only name, host,
     * port and user; a new profile starts from defaults with rememberLogin off.
     */
    private fun saveProfile(data: JSONObject): JSONObject {
        val source = data.getJSONObject("profile")
        val existing = profiles().firstOrNull { it.id == source.optString("id") }
        val host = source.getString("host").trim()
        // A blank name falls back to the host; "root" is used only when "user" is missing, so an
        // explicit empty user stays empty.
        val updated = (existing ?: ServerProfile(rememberLogin = false)).copy(
            name = source.optString("name").trim().ifBlank { host },
            host = host,
            port = source.getInt("port"),
            username = source.optString("user", "root").trim(),
        )
        // Validation runs before the vault write, so an invalid profile throws and nothing is
        // saved.
        ProfileCodec.validate(updated, true)
        vault.save(profiles().filterNot { it.id == updated.id } + updated)
        manager.refreshStoredProfiles()
        return profileList().put("selectedId", updated.id)
    }

    /**
     * Unlike profileJson, this includes every stored secret, and is only used for profiles that
     * remember their login.
     */
    private fun credentials(profile: ServerProfile) = JSONObject()
        .put("fingerprint", vault.fingerprint(profile.host, profile.port).orEmpty())
        .put("user", profile.username)
        .put("password", profile.password)
        .put("key", profile.privateKey)
        .put("passphrase", profile.passphrase)
        .put("panelUser", profile.panelUsername)
        .put("panelPass", profile.panelPassword)
        .put("panelToken", profile.panelToken)

    private fun connect(data: JSONObject): JSONObject {
        // The request must echo the fingerprint returned by the last probe, and a probe must have
        // set a pending host.
        require(pendingHost.isNotBlank() && data.optString("fingerprint") == pendingPin) {
            "Сначала проверьте SSH-ключ сервера"
        }
        // Prefers the profileId from the request and falls back to the first saved profile with
        // the probed host and port.
        val selected = find(data)
            ?: profiles().firstOrNull { it.host == pendingHost && it.port == pendingPort }
            ?: throw RemoteFailure("Сначала сохраните профиль сервера")
        require(selected.host == pendingHost && selected.port == pendingPort) {
            "Выбран другой сервер. Повторите проверку SSH-ключа."
        }
        // A non-blank key selects key auth and blanks the password; otherwise the password is used
        // and the key stays empty.
        val key = data.optString("key")
        val requestedProfile = selected.copy(
            username = data.getString("user"),
            auth = if (key.isNotBlank()) "key" else "password",
            password = if (key.isBlank()) data.optString("password") else "",
            privateKey = key,
            passphrase = data.optString("passphrase"),
            panelUsername = data.optString("panelUser"),
            panelPassword = data.optString("panelPass"),
            panelToken = data.optString("panelToken"),
        )
        // Closes any previous connection first, which also clears the old resume id.
        closeConnection()
        val pinned = pendingPin
        // The target host is pinned to the fingerprint checked beforehand; other hosts use the vault.
        val freshTransport = SshTransport(object : HostTrust {
            override fun fingerprint(host: String, port: Int): String? =
                if (
                    host == requestedProfile.host && port == requestedProfile.port
                ) {
                    pinned
                } else {
                    vault.fingerprint(host, port)
                }

            override fun trust(host: String, port: Int, fingerprint: String) =
                vault.trust(host, port, fingerprint)
        })
        try {
            freshTransport.connect(requestedProfile)
            // Assigned before the worker starts, so if a later step throws, the catch block's
            // closeConnection also closes this transport.
            transport = freshTransport
            active = requestedProfile
            // The pin is written to the vault only after the SSH connect succeeds.
            vault.trust(requestedProfile.host, requestedProfile.port, pinned)
            worker = freshTransport.worker(command)
            val local = JSONObject()
            // The first worker message carries panel credentials, an OTP and the helper port;
            // missing fields are sent as empty strings.
            for (field in listOf("panelUser", "panelPass", "panelToken", "otp")) {
                local.put(field, data.optString(field))
            }
            local.put("helperPort", requestedProfile.helperPort)
            // Manual panel settings are sent only when auto-detection is off.
            if (!requestedProfile.panelAutoDetect) {
                local.put(
                    "panelOverride",
                    JSONObject()
                        .put("port", requestedProfile.panelPort)
                        .put("path", requestedProfile.panelBasePath)
                        .put("domain", requestedProfile.panelDomain)
                        .put("tls", requestedProfile.panelTls)
                        .put("listen", requestedProfile.panelListen)
                        .put("subscriptionBase", requestedProfile.panelSubscriptionBase),
                )
            }
            // Pending state is cleared only when the first exchange returns; a failure goes to the
            // catch block, which closes everything and rethrows.
            return worker!!.exchange(local).also {
                pendingPin = ""
                resumeId = ""
            }
        } catch (error: Exception) {
            closeConnection()
            throw error
        }
    }

    /**
     * Closes the worker before the transport it runs on; it can be called again safely, because
     * each field is null-checked and reset.
     */
    fun closeConnection() {
        worker?.close()
        worker = null
        transport?.close()
        transport = null
        active = null
        resumeId = ""
    }

    /**
     * Clearing the ViewModel closes any open connection.
     */
    override fun onCleared() = closeConnection()

    companion object {
        // Bundles the worker scripts into one compressed python3 payload run over SSH.
        fun workerCommand(context: Context): String {
            // Each worker script is embedded as base64 and decoded into a named string variable;
            // the discovery script runs in its own namespace, which exposes discover; remote.py is
            // appended last as plain text, so it can use all of these names.
            val payload = buildString {
                append("import base64\n")
                linkedMapOf(
                    "setup_source" to "setup_server.py",
                    "security_source" to "security_tools.py",
                    "ping_policy_source" to "ping_policy.py",
                    "server_source" to "server_manager.py",
                    "software_source" to "software_tools.py",
                    "reality_source" to "reality_tools.py",
                    "amnezia_source" to "amnezia_manager.py",
                ).forEach { (variable, name) ->
                    val bytes = context.assets.open("manager-worker/$name").use { it.readBytes() }
                    append("$variable=base64.b64decode('${Base64.getEncoder().encodeToString(bytes)}').decode()\n")
                }
                val discoveryBytes = context.assets.open("panel-discovery.py").use { it.readBytes() }
                append("discovery={'__name__':'panel_discovery'}\n")
                append("exec(base64.b64decode('${Base64.getEncoder().encodeToString(discoveryBytes)}'),discovery)\n")
                append("discover=discovery['discover']\n")
                append(context.assets.open("manager-worker/remote.py").bufferedReader().use { it.readText() })
            }
            // DeflaterOutputStream writes zlib-format data, which is the format the bootstrap's
            // zlib.decompress reads.
            val compressed = ByteArrayOutputStream().also { output ->
                DeflaterOutputStream(output).use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            }.toByteArray()
            val encoded = Base64.getEncoder().encodeToString(compressed)
            val bootstrap = "import base64,zlib;exec(zlib.decompress(base64.b64decode('$encoded')))"
            val quoted = SshTransport.quote(bootstrap)
            val missing = SshTransport.quote("{\"ok\":false,\"error\":\"На сервере нужен Python 3\"}")
            // Without python3, it prints a JSON error line; as root, or without passwordless sudo,
            // it runs python3 directly; otherwise it runs through sudo -n and passes
            // SSH_CONNECTION on. The -u flag makes the worker's output unbuffered.
            return "payload=$quoted; if ! command -v python3 >/dev/null; then printf '%s\\n' $missing; elif [ \"\$(id -u)\" = 0 ]; then exec python3 -u -c \"\$payload\"; elif command -v sudo >/dev/null && sudo -n true 2>/dev/null; then exec sudo -n env \"SSH_CONNECTION=\$SSH_CONNECTION\" python3 -u -c \"\$payload\"; else exec python3 -u -c \"\$payload\"; fi"
        }
    }
}
