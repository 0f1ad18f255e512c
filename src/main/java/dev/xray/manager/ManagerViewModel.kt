/*
 * Holds the screen state for managing remote proxy servers and turns user actions into SSH and
 * HTTP calls. Most actions pass through runOperation, which serializes them with a mutex, waits
 * until no other operation is busy, runs the blocking work on the IO dispatcher and folds any
 * failure into the shared state flow. connectInternal opens SSH, chooses a panel backend or a
 * helper-agent backend, loads data and starts a five-second poll. disconnectInternal tears that
 * down and rebuilds the state, keeping only profiles, lock settings and completion markers. A
 * separate lock timer, driven by the injectable elapsed clock, locks the UI after inactivity or
 * when the app leaves the foreground.
 */
package dev.xray.manager

import android.app.Application
import android.app.KeyguardManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.jvm.internal.Ref

class ManagerViewModel @JvmOverloads constructor(
    application: Application,
    internal val elapsed: () -> Long = ElapsedRealtime,
) : AndroidViewModel(application), ManagerActions {
    /**
     * Single writable source of the UI state. Every change goes through update with copy or a
     * fresh ManagerState, so collectors of state always receive whole snapshots.
     */
    private val mutable = MutableStateFlow(ManagerState())
    override val state: StateFlow<ManagerState> = mutable.asStateFlow()
    /**
     * Taken by each runOperation body and by each poll tick, so user operations and background
     * polling never use the transport or backend at the same time.
     */
    private val mutex = Mutex()
    /**
     * Stays null when opening the secure store fails in init; vault() then throws, and that
     * message reaches the UI for every later operation.
     */
    private var vault: SecureVault? = null
    private var transport: SshTransport? = null
    /**
     * Set only after SSH and the panel login or agent tunnel are up; api() throws until then, so
     * any backend call made while disconnected ends as an error in state.
     */
    private var backend: Backend? = null
    private var polling: Job? = null
    private var lockTimer: Job? = null
    /**
     * Last connected profile id read at start. autoConnectIfReady consumes it once; connect,
     * disconnect, logout and unified mode clear it, so a manual choice is never overridden by a
     * late auto-connect.
     */
    private var pendingAutoConnect: String? = null
    /**
     * Source-to-target transfer kept between a host-key or source OTP prompt and the retry that
     * resumes it; approveHostKey and the sourceOtp action read it back.
     */
    private var sourceRequest: SourceRequest? = null
    /**
     * Inspected backup waiting for applyVpnRestore. Its snapshot bytes are zero-filled whenever it
     * is dropped, in clearVpnPreview and disconnectInternal.
     */
    private var preparedVpn: PreparedVpnRestore? = null
    /**
     * While true, autoConnectIfReady does nothing.
     */
    private var unifiedMode = false
    @Volatile
    internal var watchingHistory = false
    /**
     * Updated by foreground(); polling and auto-connect run only while it is true.
     */
    private var foreground = false
    /**
     * Elapsed-clock time of the last counted interaction; expired() and scheduleLock measure
     * inactivity from it. It starts at 0.
     */
    private var lastInteraction = 0L

    /**
     * Each step that can fail while opening the secure store runs inside runCatching. If
     * SecureVault itself fails, vault and transport stay null; if a later read fails, vault is
     * already set but the initial state keeps its defaults and only the error text is added.
     */
    init {
        runCatching {
            val secure = SecureVault(application)
            vault = secure
            transport = SshTransport(secure)
            secure.applySecurityDefault()
            val profiles = secure.profiles()
            // The remembered profile becomes the initial selection as well, so the server about to
            // be reconnected is shown before the auto-connect runs; otherwise the first stored
            // profile is selected, or none for an empty list.
            pendingAutoConnect = secure.lastConnectedId()
            mutable.value = ManagerState(
                profiles = profiles,
                selectedId = pendingAutoConnect ?: profiles.firstOrNull()?.id,
                lockEnabled = secure.lockEnabled(),
                lockDelaySeconds = secure.lockDelaySeconds(),
            )
        }.onFailure {
            // Only the error text is set here; the state otherwise keeps whatever the runCatching
            // block had already written.
            mutable.update {
                it.copy(
                    error = "Не удалось открыть защищённое хранилище. Данные сохранены; переустановка приложения удалит их.",
                )
            }
        }
    }

    override fun watchHistory(visible: Boolean) {
        watchingHistory = visible
    }

    private fun vault() = vault
        ?: error("Защищённое хранилище недоступно")

    internal fun interfaceVault(): SecureVault = vault()

    /**
     * Turning unified mode on drops any pending auto-connect and closes the current session. In
     * both directions the profile list is reloaded from the vault, and the selection moves to the
     * last connected profile when one is stored, otherwise it keeps the current one.
     */
    internal fun useUnifiedInterface(enabled: Boolean) {
        unifiedMode = enabled
        if (enabled) {
            pendingAutoConnect = null
            disconnectInternal()
        }
        val secure = vault()
        val profiles = secure.profiles()
        mutable.update {
            it.copy(
                profiles = profiles,
                selectedId = secure.lastConnectedId() ?: it.selectedId,
            )
        }
    }

    /**
     * Reloads the profiles from the vault without touching the selection or the connection.
     */
    internal fun refreshStoredProfiles() {
        mutable.update { it.copy(profiles = vault().profiles()) }
    }

    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    /**
     * Runs the same checks as the lockToggle and lockDelay actions, but synchronously on the
     * caller's thread, throwing to the caller instead of reporting through state.
     */
    internal fun interfaceSecurity(enabled: Boolean, seconds: Int) {
        require(!state.value.locked) { "Сначала разблокируйте приложение" }
        // Only delays listed as keys of lockIntervals are accepted; any other number throws
        // IllegalArgumentException before anything is stored.
        require(seconds in lockIntervals.keys)
        if (enabled) {
            val keyguard = getApplication<Application>()
                .getSystemService(KeyguardManager::class.java)
            // Enabling the lock is refused unless the device has a secure lock screen; disabling
            // it skips this check.
            require(keyguard.isDeviceSecure) {
                "Сначала установите PIN или пароль в настройках Android"
            }
        }
        // The vault is written before the state, so if storing fails the UI never shows settings
        // that were not saved.
        vault().setLock(enabled)
        vault().setLockDelay(seconds)
        mutable.update {
            it.copy(
                lockEnabled = enabled,
                lockDelaySeconds = seconds,
            )
        }
        // userInteraction refreshes lastInteraction, or locks at once if the old delay has already
        // run out, and scheduleLock then restarts the timer with the new delay.
        viewModelScope.launch {
            userInteraction()
            scheduleLock()
        }
    }

    private fun ssh(): SshTransport = transport
        ?: error("SSH недоступен")

    private fun api(): Backend = backend
        ?: error("Подключитесь к серверу")

    /**
     * Launches on the view-model scope, takes the mutex, then also suspends until busy is false.
     * It sets busy and clears the last error, and always clears busy again in finally, even when
     * the operation throws.
     */
    private fun runOperation(operation: () -> Unit) {
        viewModelScope.launch {
            mutex.withLock {
                mutable.first { !it.busy }
                mutable.update { it.copy(busy = true, error = null) }
                try {
                    // operation is a plain blocking function doing network and disk work, so it is
                    // moved off the main thread.
                    withContext(Dispatchers.IO) { operation() }
                } catch (required: HostKeyRequired) {
                    // A host-key prompt for a backup source leaves the target connection as it is;
                    // a prompt for the target itself marks the connection as disconnected.
                    mutable.update {
                        it.copy(
                            hostKey = required.prompt,
                            connection = if (required.prompt.purpose == "backupSource") it.connection else "disconnected",
                        )
                    }
                } catch (error: Exception) {
                    // The message is passed through safeMessage, so stored passwords, keys and
                    // tokens are masked. The connection label is kept only while the SSH transport
                    // still reports connected, and otpRequired is raised only for
                    // PanelLoginFailure.
                    val message = error.safeMessage()
                    mutable.update {
                        it.copy(
                            connection = if (transport?.connected == true) it.connection else "disconnected",
                            error = message,
                            otpRequired = error is PanelLoginFailure,
                        )
                    }
                } finally {
                    mutable.update { it.copy(busy = false) }
                }
            }
        }
    }

    /**
     * Names, host and username are trimmed before validation, so leading or trailing spaces never
     * reach storage.
     */
    override fun saveProfile(profile: ServerProfile) = runOperation {
        val normalized = profile.copy(
            name = profile.name.trim(),
            host = profile.host.trim(),
            username = profile.username.trim(),
        )
        ProfileCodec.validate(normalized)
        val old = mutable.value.profiles.firstOrNull { it.id == normalized.id }
        // Editing the profile of the selected server closes its session, since that session was
        // opened with the old settings; saving an unchanged copy keeps it open.
        if (old != null && old != normalized && mutable.value.selectedId == normalized.id) disconnectInternal()
        // The profile replaces any entry with the same id and is moved to the end. Saving an
        // edited A into [A, B] stores [B, A'].
        val profiles = mutable.value.profiles.filterNot { it.id == normalized.id } + normalized
        vault().save(profiles)
        mutable.update {
            it.copy(
                profiles = profiles,
                selectedId = it.selectedId ?: normalized.id,
                notice = "Сервер сохранён",
                completedAction = "saveProfile",
                completedId = normalized.id,
                completionSequence = it.completionSequence + 1L,
            )
        }
    }

    /**
     * Removing the selected profile closes its session first; the selection then moves to the
     * first remaining profile, or to null when none is left.
     */
    override fun removeProfile(id: String) = runOperation {
        if (mutable.value.selectedId == id) disconnectInternal()
        val profiles = mutable.value.profiles.filterNot { it.id == id }
        vault().save(profiles)
        mutable.update {
            it.copy(
                profiles = profiles,
                selectedId = if (it.selectedId == id) profiles.firstOrNull()?.id else it.selectedId,
                notice = "Профиль удалён с устройства",
            )
        }
    }

    /**
     * A manual connect cancels any pending auto-connect before queuing the operation.
     */
    override fun connect(id: String) {
        pendingAutoConnect = null
        runOperation { connectInternal(id) }
    }

    /**
     * Builds the whole session inside one runOperation call. Failures throw out to runOperation:
     * HostKeyRequired from SSH becomes a trust prompt, and a rejected panel login becomes an OTP
     * prompt. otp is passed only by the loginOtp action.
     */
    private fun connectInternal(id: String, otp: String? = null) {
        var profile = state.value.profiles.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Профиль сервера не найден")
        // Passing the id keeps the in-memory profile being reconnected from being replaced by its
        // forStorage() form.
        disconnectInternal(id)
        // Start from a fresh state, keeping only the profiles, lock settings and last completion.
        mutable.update {
            ManagerState(
                profiles = it.profiles,
                selectedId = id,
                connection = "connecting",
                busy = true,
                lockEnabled = it.lockEnabled,
                locked = it.locked,
                lockDelaySeconds = it.lockDelaySeconds,
                completedAction = it.completedAction,
                completedId = it.completedId,
                completionSequence = it.completionSequence,
            )
        }
        // May throw HostKeyRequired for an unknown host; approveHostKey stores the fingerprint and
        // calls connectInternal again.
        ssh().connect(profile)
        mutable.update { it.copy(connection = "ssh") }
        // Detects a 3x-UI panel installed directly or running in Docker.
        val hasPanel = ssh().command(
            "if command -v x-ui >/dev/null 2>&1 || [ -d /usr/local/x-ui ] || [ -d /opt/3x-ui ]; then printf panel; " +
                "elif command -v docker >/dev/null 2>&1 && docker ps --format '{{.Image}} {{.Names}}' 2>/dev/null | " +
                "grep -Eq '(3x-ui|x-ui)'; then printf panel; else printf standalone; fi",
        ).trim() == "panel"
        // Mode "panel" always uses the panel; mode "auto" uses it when a panel was detected or
        // when the profile already holds a panel token or username. For example, mode "auto" with
        // no panel found but username "admin" still goes the panel way.
        if (profile.mode == "panel" || (profile.mode == "auto" && (hasPanel || profile.panelToken.isNotBlank() || profile.panelUsername.isNotBlank()))) {
            // Passing true stores any discovered panel settings into the profile list and the
            // vault.
            profile = discoverPanel(profile, ssh(), true)
            backend = PanelBackend(panelEndpoint(profile, ssh()), profile, getApplication(), vault()).also { panel ->
                try {
                    panel.login(otp.orEmpty())
                } catch (error: ApiFailure) {
                    // Without a stored token, a 400, 401 or 403 from the login is read as missing
                    // or wrong credentials or 2FA, and runOperation turns the PanelLoginFailure
                    // into otpRequired. With a token, the original ApiFailure is rethrown.
                    if (profile.panelToken.isBlank() && error.status in setOf(400, 401, 403)) {
                        throw PanelLoginFailure(error.message ?: "Не удалось войти в панель")
                    }
                    throw error
                }
            }
        } else {
            // A panel found on a profile not set for panel mode stops the connection instead of
            // managing the core directly.
            if (hasPanel) {
                throw IllegalArgumentException("На сервере обнаружена 3x-UI. Выберите режим панели, чтобы не создать конфликт управления Xray.")
            }
            val token = readToken()
            // With no helper token the session stays at the SSH stage with agentMissing set, which
            // is the state installAgent accepts for a fresh install; no backend is created and
            // polling does not start.
            if (token.isBlank()) {
                mutable.update {
                    it.copy(
                        connection = "ssh",
                        notice = "SSH подключён. Для управления самостоятельным Xray установите серверную службу.",
                        agentMissing = true,
                    )
                }
                return
            }
            // The helper port is reached through an SSH port forward; the backend talks to the
            // returned local port on loopback.
            val localPort = ssh().forward(profile.helperPort)
            backend = AgentBackend(HttpEndpoint("http://127.0.0.1:$localPort", token))
        }
        // A reply that is not a JSON object gives empty capabilities, so capability checks later
        // read as false.
        val capabilities = api().call("GET", "capabilities") as? JSONObject ?: JSONObject()
        // The profile is remembered as last connected only after the backend answered, so a failed
        // connect is not auto-retried at next start.
        vault().rememberConnected(profile.id)
        mutable.update {
            it.copy(
                connection = "connected",
                backend = api().kind,
                notice = "Подключено к ${profile.name}",
                capabilities = capabilities,
                agentMissing = false,
            )
        }
        // refreshAll throws if the status call fails, and polling then never starts for this
        // session.
        refreshAll()
        startPolling()
    }

    /**
     * A missing token file gives an empty string. A non-empty token must be 24 to 256 characters
     * from letters, digits, "_", "=" and "-"; a 20-character token, or one containing a space,
     * throws instead of being used in a header.
     */
    private fun readToken(connection: SshTransport = ssh()): String {
        val token = connection.privileged("if [ -f /var/lib/xray-manager/token ]; then cat /var/lib/xray-manager/token; fi").trim()
        if (token.isNotEmpty() && !Regex("[A-Za-z0-9_=-]{24,256}").matches(token)) {
            throw IllegalArgumentException("Некорректный токен серверной службы")
        }
        return token
    }

    /**
     * Returns the profile unchanged when auto-detection is off. Otherwise it runs a bundled Python
     * script on the server with privileges and applies its JSON output to the profile. Any
     * failure, including bad JSON, is rewrapped as RemoteFailure with at most 250 characters of
     * the cause.
     */
    private fun discoverPanel(profile: ServerProfile, connection: SshTransport, persist: Boolean): ServerProfile {
        if (!profile.panelAutoDetect) return profile
        val source = getApplication<Application>().assets.open("panel-discovery.py")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        val discovered = try {
            PanelDiscovery.apply(
                profile,
                JSONObject(connection.privileged("python3 -c " + SshTransport.quote(source), 30L)),
            )
        } catch (error: Exception) {
            throw RemoteFailure(
                "Автоопределение 3x-UI не выполнено. Проверьте Python 3 и права root/sudo на чтение базы панели " +
                    "или отключите автоопределение в профиле. ${error.message.orEmpty().take(250)}"
            )
        }
        // fetchSource passes false, so a source profile is never rewritten; it later compares the
        // stored profile against its saved request, and rewriting it here would make that check
        // fail.
        if (persist) {
            val updated = state.value.profiles.map { if (it.id == profile.id) discovered else it }
            vault().save(updated)
            mutable.update { it.copy(profiles = updated) }
        }
        return discovered
    }

    private fun panelEndpoint(profile: ServerProfile, connection: SshTransport): HttpEndpoint {
        // The panel port is forwarded through SSH to the host given by tunnelHost, and the
        // returned local port is what the URL uses.
        val localPort = connection.forward(profile.panelPort, PanelDiscovery.tunnelHost(profile))
        var tlsHost = PanelDiscovery.tlsHost(profile)
        // IPv6 literals need brackets inside a URL.
        if (tlsHost.contains(':')) {
            tlsHost = "[$tlsHost]"
        }
        // With TLS the URL names the TLS host, in brackets when it contains a colon, so the
        // certificate name can match; without TLS it is plain loopback. Local port 40123 with base
        // path "/abc/" and TLS off yields loopback, port 40123, path "abc".
        val url = "${if (profile.panelTls) "https" else "http"}://" +
            "${if (profile.panelTls) tlsHost else "127.0.0.1"}:$localPort/" +
            profile.panelBasePath.trim('/')
        return HttpEndpoint(url, profile.panelToken, tlsHost)
    }

    /**
     * Clears any pending auto-connect so a restart of the app after an explicit disconnect does
     * not connect again.
     */
    override fun disconnect() {
        pendingAutoConnect = null
        runOperation { disconnectInternal() }
    }

    /**
     * Drops every piece of session state in a fixed order: zero the prepared backup bytes, forget
     * the source request, stop polling, close SSH, forget the backend, then rebuild the state.
     * Screen data such as clients, logs, errors and notices is not carried over.
     */
    private fun disconnectInternal(keepLoginFor: String? = null) {
        preparedVpn?.snapshot?.bytes?.fill(0)
        preparedVpn = null
        sourceRequest = null
        polling?.cancel()
        polling = null
        transport?.closeConnection()
        backend = null
        mutable.update { state ->
            ManagerState(
                profiles = state.profiles.map {
                    // Only the selected profile is swapped for its forStorage() form, and not when
                    // its id equals keepLoginFor.
                    if (it.id == state.selectedId && it.id != keepLoginFor) it.forStorage() else it
                },
                selectedId = state.selectedId,
                lockEnabled = state.lockEnabled,
                locked = state.locked,
                lockDelaySeconds = state.lockDelaySeconds,
                completedAction = state.completedAction,
                completedId = state.completedId,
                completionSequence = state.completionSequence,
            )
        }
    }

    /**
     * The prompt is cleared first, so a second tap finds no request and returns.
     */
    override fun approveHostKey(accept: Boolean) {
        val request = state.value.hostKey ?: return
        mutable.update { it.copy(hostKey = null) }
        // Source prompts resume the saved transfer after trusting the key, or drop the transfer
        // when refused; the target connection is left alone in both cases.
        if (request.purpose == "backupSource") {
            if (accept) {
                runOperation {
                    val pending = checkNotNull(sourceRequest) { "Повторно выберите источник" }
                    vault().trust(pending.profile.host, pending.profile.port, request.fingerprint)
                    fetchSource(pending)
                }
            } else {
                sourceRequest = null
                success("Подключение к источнику отменено")
            }
            return
        }
        if (!accept) {
            disconnect()
            return
        }
        runOperation {
            // first throws NoSuchElementException if the profile was removed while the prompt was
            // open, and runOperation reports that as an error.
            val profile = state.value.profiles.first { it.id == request.serverId }
            vault().trust(profile.host, profile.port, request.fingerprint)
            connectInternal(profile.id)
        }
    }

    /**
     * Captures the selected profile and backend when the action is requested. Operations queue
     * behind each other, so by the time this one runs the user may have switched servers; server
     * actions then fail instead of hitting the wrong server. The payload is parsed inside the
     * operation, so malformed JSON is reported as an error.
     */
    override fun dispatch(action: String, payload: String) {
        val selectedAtRequest = state.value.selected
        val backendAtRequest = backend
        // Local actions skip the check that the selected server and connection are unchanged.
        val mutatesUiState =
            action in setOf(
                "lockToggle",
                "lockDelay",
                "exportProfiles",
                "importProfiles",
                "clearExport",
                "clearVpnPreview",
                "cancelSource",
            )
        runOperation {
            if (!mutatesUiState && (state.value.selected != selectedAtRequest || backend != backendAtRequest)) {
                throw IllegalArgumentException("Сервер или соединение изменились. Повторите действие для выбранного сервера.")
            }
            val data = JSONObject(payload)
            when (action) {
                "lockToggle" -> {
                    // Same lock check as interfaceSecurity, but here the failure is reported
                    // through the error state.
                    val enabled = data.getBoolean("enabled")
                    if (enabled) {
                        val keyguard = getApplication<Application>().getSystemService(KeyguardManager::class.java)
                        if (!keyguard.isDeviceSecure) throw IllegalArgumentException("Сначала установите код блокировки в настройках Android")
                    }
                    // The vault is changed before the state, so the UI shows the lock as enabled only after
                    // the setting is stored.
                    vault().setLock(enabled)
                    mutable.update { it.copy(lockEnabled = enabled) }
                    viewModelScope.launch { userInteractionAndScheduleLock(this@ManagerViewModel) }
                }

                "lockDelay" -> {
                    val seconds = data.getInt("seconds")
                    vault().setLockDelay(seconds)
                    mutable.update { it.copy(lockDelaySeconds = seconds) }
                    // Restarts the lock timer with the new delay once the change is stored.
                    viewModelScope.launch { scheduleLockAfterDispatch(this@ManagerViewModel) }
                }

                "refresh" -> refreshAll()

                "clients" -> loadClients()

                "inbounds" -> loadInbounds()

                "history" -> {
                    // A payload without "period" reloads the period already shown.
                    val requestedPeriod = data.optString("period", state.value.historyPeriod)
                    loadHistory(requestedPeriod)
                }
                "config" -> loadConfig()
                "apiSchema" -> {
                    // A reply that is not a JSON object throws ClassCastException, which
                    // runOperation reports as an error.
                    val schema = api().call("GET", "schema") as JSONObject
                    mutable.update { it.copy(apiSchema = schema) }
                }
                "validateConfig" -> {
                    val result =
                        api().call(
                            "POST",
                            "config/validate",
                            JSONObject().put("config", jsonConfig(data)),
                        ) as JSONObject
                    success(result.optString("message", "Конфигурация прошла проверку"))
                }
                "settings" -> loadSettings()
                "subscriptions" -> {
                    // For an agent backend without the subscriptionSettings capability nothing is
                    // loaded and the state stays unchanged.
                    if (
                        api().kind == "panel" ||
                        state.value.capabilities.optBoolean("subscriptionSettings")
                    ) {
                        val subscriptionSettings = api().call("GET", "subscriptions") as JSONObject
                        mutable.update { it.copy(subscriptions = subscriptionSettings) }
                    }
                }
                "saveSubscriptions" -> {
                    val subscriptionSettings = api().call("PUT", "subscriptions", data) as JSONObject
                    mutable.update {
                        it.copy(
                            subscriptions = subscriptionSettings,
                            subscriptionRestartPending = api().kind == "panel",
                        )
                    }
                    success("Настройки подписок сохранены")
                    loadClients()
                }
                "backups" -> loadBackups()
                "geoUpdate" -> {
                    // Checked against the capabilities loaded at connect time or by enableStats.
                    if (!state.value.capabilities.optBoolean("geoUpdate"))
                        throw IllegalArgumentException("Сервер не поддерживает обновление геобаз")
                    createJob(
                        JSONObject()
                            .put("type", "geoUpdate")
                            .put("file", data.getString("file")),
                    )
                }
                "jobs" -> loadJobs()
                "versions" -> {
                    loadVersions()
                }
                "logs" -> {
                    loadLogs()
                }
                "saveSettings" -> {
                    // The settings are reloaded after the write, so the screen shows what the
                    // server stored rather than what was sent.
                    api().call("PUT", "settings", data)
                    loadSettings()
                    success("Настройки сохранены")
                }
                "service" -> {
                    api().call("POST", "service", data)
                    loadStatus()
                    success("Команда службы выполнена")
                }
                "generateKeys" -> {
                    val keys = api().call("POST", "keys", JSONObject().put("type", "x25519")) as JSONObject
                    mutable.update { it.copy(generatedKeys = keys) }
                }
                "deleteClient" -> {
                    // Client ids are URL-encoded, so ids containing "/" or spaces stay one path
                    // segment.
                    api().call("DELETE", "clients/${encode(data.getString("id"))}")
                    loadClients()
                    success("Клиент удалён")
                }
                "resetClientStats" -> {
                    api().call(
                        "POST",
                        "clients/${encode(data.getString("id"))}/reset",
                        JSONObject(),
                    )
                    loadClients()
                    success("Статистика клиента сброшена")
                }
                "bulkClients" -> {
                    api().call("POST", "clients/bulk", data)
                    loadClients()
                    success("Массовое действие выполнено")
                }
                "updateAgent" -> installAgent(update = true)
                "installAgent" -> installAgent()
                "fetchSourceVpn" -> {
                    // Any earlier preview is cleared first, zeroing its bytes, so a failed fetch
                    // never leaves an older backup ready to apply.
                    clearVpnPreview()
                    val target = state.value.selected ?: throw IllegalStateException("Выберите получателя")
                    val source = state.value.profiles.firstOrNull { it.id == data.getString("sourceId") }
                        ?: throw IllegalStateException("Добавьте SSH-профиль источника")
                    if (source.id == target.id) {
                        throw IllegalArgumentException("Выберите другой сервер-источник")
                    }
                    // The request is stored before fetching, so a host-key prompt or a source OTP
                    // prompt can resume it. A blank configPath becomes null, which selects backup
                    // through the source's own backend instead of reading a file.
                    val request = SourceRequest(source, target, data.optString("configPath").takeIf(String::isNotBlank))
                    sourceRequest = request
                    fetchSource(request)
                }
                "loginOtp" -> {
                    // Reconnects the selected server with the entered 2FA code; connectInternal
                    // resets the state as for any connect.
                    connectInternal(state.value.selectedId ?: throw IllegalStateException("Выберите сервер"), data.getString("code"))
                }
                "cancelSource" -> {
                    sourceRequest = null
                    mutable.update { it.copy(sourceOtpRequired = false) }
                }
                "sourceOtp" -> {
                    mutable.update { it.copy(sourceOtpRequired = false) }
                    val request = sourceRequest
                        ?: throw IllegalStateException("Выберите источник заново")
                    fetchSource(request, data.getString("code"))
                }
                "exportProfiles" -> {
                    // The vault returns the encrypted export as text, kept in state until
                    // clearExport empties it.
                    mutable.update {
                        it.copy(
                            exportedProfiles =
                                vault().export(
                                    data.getString("password").toCharArray(),
                                ),
                        )
                    }
                }
                "clearExport" -> {
                    mutable.update { it.copy(exportedProfiles = "") }
                }
                "importProfiles" -> {
                    // The session is closed before importing, since imported profiles may replace
                    // the one in use. The selection is kept when its id still exists after import,
                    // otherwise it moves to the first profile.
                    disconnectInternal()
                    vault().importEncrypted(
                        data.getString("text"),
                        data.getString("password").toCharArray(),
                    )
                    mutable.update { current ->
                        val profiles = vault().profiles()
                        val currentSelected =
                            profiles.firstOrNull { it.id == current.selectedId }?.id
                        val selectedId = currentSelected ?: profiles.firstOrNull()?.id
                        current.copy(
                            profiles = profiles,
                            selectedId = selectedId,
                            notice = "Профили импортированы. Соединение закрыто; подключитесь к выбранному серверу заново.",
                        )
                    }
                }
                "saveInbound" -> {
                    val id = data.optString("id")
                    // A blank id creates a new inbound; otherwise the inbound with that id is
                    // replaced.
                    if (id.isBlank()) api().call("POST", "inbounds", data)
                    else api().call("PUT", "inbounds/$id", data)
                    loadInbounds()
                    loadClients()
                    success("Подключение сохранено")
                }
                "deleteInbound" -> {
                    api().call("DELETE", "inbounds/${data.getString("id")}")
                    loadInbounds()
                    loadClients()
                    success("Подключение удалено")
                }
                "saveClient" -> {
                    // A blank id creates a client with POST; otherwise the client with that id is
                    // updated with PUT.
                    val id = data.optString("id")
                    try {
                        if (id.isBlank()) api().call("POST", "clients", data)
                        else api().call("PUT", "clients/${encode(id)}", data)
                    } catch (error: Exception) {
                        // A failed request may still have been applied, so the lists are
                        // reloaded before the failure is reported.
                        runCatching {
                            loadClients()
                            loadInbounds()
                        }
                        throw RemoteFailure(
                            "Сохранение не подтверждено. Проверьте привязки клиента перед повтором. ${error.message.orEmpty()}",
                        )
                    }
                    loadClients()
                    loadInbounds()
                    success("Клиент сохранён")
                }
                "clientLinks" -> {
                    // Only panel backends fetch links. The matching client is rebuilt from its
                    // JSON text, so the object already in state is not changed in place; only
                    // non-blank link and subscriptionUrl values, and a present links array,
                    // overwrite fields.
                    val clientId = data.getString("id")
                    if (api().kind == "panel") {
                        val links =
                            api().call(
                                "GET",
                                "clientLinks/${encode(clientId)}",
                            ) as JSONObject
                        mutable.update { current ->
                            current.copy(
                                clients =
                                    current.clients.map { client ->
                                        if (client.optString("id") == clientId) {
                                            JSONObject(client.toString()).apply {
                                                if (links.optString("link").isNotBlank()) put("link", links.optString("link"))
                                                links.optJSONArray("links")?.let { put("links", it) }
                                                if (links.optString("subscriptionUrl").isNotBlank()) {
                                                    put("subscriptionUrl", links.optString("subscriptionUrl"))
                                                }
                                            }
                                        } else {
                                            client
                                        }
                                    },
                            )
                        }
                    }
                }
                "applyConfig" -> {
                    // The revision from the last loadConfig is sent unless the payload brings its
                    // own; the config may be given as an object or as JSON text.
                    api().call(
                        "PUT",
                        "config",
                        JSONObject()
                            .put("config", jsonConfig(data))
                            .put("revision", data.optString("revision", state.value.revision))
                            .put("apply", true),
                    )
                    loadConfig()
                    loadInbounds()
                    loadClients()
                    success("Конфигурация применена")
                }
                "advanced" -> {
                    // Whatever the server returns is shown pretty-printed, whether object, array
                    // or plain value.
                    val result = api().call("POST", "advanced", data)
                    mutable.update { it.copy(advancedResult = pretty(result)) }
                }
                "backup" -> {
                    // The backup list is reloaded after the job is created, so a completed backup
                    // appears at once.
                    createJob(JSONObject().put("type", "backup"))
                    loadBackups()
                }
                "restore" -> {
                    createJob(
                        JSONObject()
                            .put("type", "restore")
                            .put("backupId", data.getString("backupId")),
                    )
                    loadBackups()
                }
                "inspectStoredVpn" -> {
                    clearVpnPreview()
                    prepareVpn(api().exportVpnBackup(data.getString("id")))
                }
                "inspectVpnFile" -> {
                    clearVpnPreview()
                    // The picked document is read through the content resolver with a size bound;
                    // a null stream throws. A missing password gives an empty char array, and the
                    // backup's source label is replaced with the file name from the payload.
                    val bytes = getApplication<Application>().contentResolver
                        .openInputStream(Uri.parse(data.getString("uri")))
                        ?.use { VpnBackupCodec.readBounded(it) }
                        ?: throw IllegalStateException("Не удалось прочитать выбранный файл")
                    val parsed = VpnBackupCodec.decode(
                        bytes,
                        data.optString("password").toCharArray(),
                    )
                    val friendlySource = JSONObject(parsed.info.toString())
                        .put(
                            "sourceLabel",
                            data.optString("name", "Файл резервной копии"),
                        )
                    prepareVpn(parsed.copy(info = friendlySource))
                }
                "clearVpnPreview" -> clearVpnPreview()
                "exportVpnFile" -> exportVpnFile(data)
                "applyVpnRestore" -> {
                    // assertTarget checks the prepared backup against the current selection and
                    // backend kind, so a preview made for another server cannot be applied here.
                    val prepared = preparedVpn
                        ?: throw IllegalStateException("Сначала выберите и проверьте копию")
                    prepared.assertTarget(state.value.selected, api().kind)
                    val result = api().applyVpnRestore(prepared.snapshot, prepared.preview)
                    clearVpnPreview()
                    // When the server asks for reconnection the session is closed at once.
                    // Otherwise the refresh is best effort, and a result with an "id" is read as a
                    // queued server job.
                    if (result.optBoolean("reconnectRequired")) {
                        // The panel restarts with the restored credentials, so the current session is closed.
                        disconnectInternal()
                        success(
                            "База отправлена в 3x-UI. Панель перезапускается; " +
                                "подключитесь заново с учётными данными из копии. " +
                                "Страховочная копия: ${result.optString("safetyBackupId")}",
                        )
                    } else {
                        runCatching { loadJobs(); loadBackups(); loadStatus() }
                        success(
                            if (result.has("id"))
                                "Восстановление поставлено в очередь на сервере. " +
                                    "Результат — в «Операциях сервера»."
                            else
                                "Конфигурация восстановлена",
                        )
                    }
                }
                "certificates" -> {
                    val certificates = api().call("GET", "certificates") as JSONObject
                    mutable.update { it.copy(certificates = certificates) }
                }
                "renewCertificates" -> {
                    createJob(JSONObject().put("type", "certificateRenew"))
                }
                "enableStats" -> {
                    api().call("POST", "stats/enable", JSONObject())
                    loadConfig()
                    val capabilities = api().call("GET", "capabilities") as JSONObject
                    mutable.update { it.copy(capabilities = capabilities) }
                    success("Серверный учёт трафика включён")
                }
                "installXray" -> {
                    // The install is refused when the last loaded status reports the core as
                    // installed; before the job is queued, the server settings are switched to a
                    // managed service with the selected profile's host as public host.
                    val xrayInstalled = state.value.status?.optJSONObject("xray")?.optBoolean("installed") == true
                    if (xrayInstalled) {
                        throw IllegalArgumentException("Xray уже установлен. Используйте обновление существующей установки.")
                    }
                    api().call(
                        "PUT",
                        "settings",
                        JSONObject().put("managedService", true).put("publicHost", state.value.selected?.host ?: ""),
                    )
                    createJob(JSONObject().put("type", "install").put("version", data.getString("version")))
                }
                "update" -> {
                    // Status is reloaded first so the check uses the current version. The chosen
                    // tag must be in the loaded version list and must not parse to the same
                    // version as the installed one; both sides go through CoreVersion.parse rather
                    // than a string match.
                    val version = data.getString("version")
                    loadStatus()
                    val currentVersion = CoreVersion.parse(state.value.status?.optJSONObject("xray")?.optString("version").orEmpty())
                    if (
                        version !in state.value.versions ||
                        CoreVersion.parse(version) == currentVersion
                    ) {
                        throw IllegalArgumentException("Проверьте список версий. Выбранный релиз недоступен или уже установлен.")
                    }
                    createJob(
                        JSONObject()
                            .put("type", "update")
                            .put("version", version),
                    )
                    loadStatus()
                }
                "logout" -> {
                    // Stored logins are forgotten in the vault and the profile list comes back
                    // without them; the session is closed before that list is put into state.
                    pendingAutoConnect = null
                    val profiles = vault().forgetLogins()
                    disconnectInternal()
                    mutable.update {
                        it.copy(
                            profiles = profiles,
                            notice = "Вы вышли. Профили серверов сохранены.",
                        )
                    }
                }
                "restartSubscriptions" -> {
                    // The panel restarts, so the current connection is closed.
                    api().call("POST", "subscriptions/restart")
                    // The session is closed right after the request, since the panel it talks to
                    // restarts.
                    disconnectInternal()
                    success("Перезапуск панели запрошен. Через несколько секунд подключитесь к серверу.")
                }
                else -> throw IllegalArgumentException("Неизвестное действие: $action")
            }
            // Reached only when the action body returned without throwing. The sequence number
            // grows on every completion, so repeating the same action on the same record still
            // shows up as a new completion. completedId is empty when the payload has no id.
            mutable.update {
                it.copy(
                    completedAction = action,
                    completedId = data.optString("id"),
                    completionSequence = it.completionSequence + 1,
                )
            }
        }
    }

    /**
     * Throws when no backend exists or the reply is not an object, leaving the previous status in
     * place.
     */
    fun loadStatus() {
        val payload = api().call("GET", "status") as JSONObject
        update { it.copy(status = payload) }
    }

    fun loadInbounds() {
        // arrayObjects turns a non-array reply into an empty list, so the clients and inbounds
        // views empty instead of failing.
        val list = arrayObjects(api().call("GET", "inbounds"))
        update { it.copy(inbounds = list) }
    }

    fun loadClients() {
        val list = arrayObjects(api().call("GET", "clients"))
        update { it.copy(clients = list) }
    }

    fun loadHistory(period: String) {
        // An unknown period throws NoSuchElementException before any state changes.
        val range = historyRanges.first { it.id == period }
        // Switching periods clears the old points at once, so data from another range is never
        // shown under the new one.
        update { current ->
            if (current.historyPeriod == period) current
            else current.copy(historyPeriod = period, history = emptyList(), historyError = null)
        }
        // A failed request is stored as historyError and returns normally, so refreshAll and other
        // callers go on.
        val payload = try {
            arrayObjects(api().call("GET", "history?period=${encode(period)}"))
        } catch (e: Exception) {
            update { current -> current.copy(historyError = e.safeMessage()) }; return
        }
        // Epoch seconds, stored as `historyEnd` together with the window it produced.
        val newest = System.currentTimeMillis() / 1000
        // historyWindow shapes the payload into the chosen range ending at newest, which is stored
        // with the points.
        update { it.copy(history = historyWindow(payload, range, newest), historyError = null, historyEnd = newest) }
    }
    private fun loadLogs() {
        val payload = api().call("GET", "logs") as JSONObject
        val array = payload.optJSONArray("lines") ?: JSONArray()
        // Missing lines give an empty log; each entry becomes one text line.
        update { it.copy(logs = (0 until array.length()).joinToString("\n") { i -> array.optString(i) }) }
    }
    private fun loadConfig() {
        val payload = api().call("GET", "config") as JSONObject
        // The config is stored indented by two spaces together with its revision, which
        // applyConfig sends back.
        update { it.copy(config = payload.getJSONObject("config").toString(2), revision = payload.getString("revision")) }
    }
    private fun loadSettings() {
        val payload = api().call("GET", "settings"); update { it.copy(settings = pretty(payload)) }
    }
    private fun loadVersions() {
        // The list is emptied first, so a failed fetch leaves no stale versions for the update
        // check.
        update { it.copy(versions = emptyList()) }
        loadStatus()
        val payload = api().call("GET", "versions") as JSONObject
        val array = payload.optJSONArray("versions") ?: JSONArray()
        // Keep only release-style tags that parse, one per version, newest first.
        update {
            it.copy(
                versions = (0 until array.length()).map { i -> array.getString(i) }.filter { tag ->
                    tag.matches(Regex("v?[0-9]+(?:\\.[0-9]+){2,3}")) && CoreVersion.parse(tag) != null
                }.distinctBy { tag -> CoreVersion.parse(tag) }
                    .sortedByDescending { tag -> CoreVersion.parse(tag) }
            )
        }
    }

    fun loadBackups() {
        val list = arrayObjects(api().call("GET", "backups"))
        update { it.copy(backups = list) }
    }

    fun loadJobs() {
        val list = arrayObjects(api().call("GET", "jobs"))
        update { it.copy(jobs = list) }
    }

    /**
     * The new job goes to the front of the list, replacing any entry with the same id, so a job
     * already completed on return shows its final state.
     */
    private fun createJob(data: JSONObject) {
        val job = api().call("POST", "jobs", data) as JSONObject
        update { current -> current.copy(jobs = listOf(job) + current.jobs.filter { it.optString("id") != job.optString("id") }) }
        success(
            if (job.optString("status") == "completed") "Операция выполнена"
            else "Задание запущено на сервере. Результат доступен в журнале заданий."
        )
    }

    /**
     * Status is required and throws on failure; inbounds and clients are skipped on read-only
     * servers, and history and jobs are best effort.
     */
    private fun refreshAll() {
        loadStatus()
        if (!state.value.capabilities.optBoolean("readOnly")) { loadInbounds(); loadClients() }
        runCatching { loadHistory(state.value.historyPeriod) }
        runCatching { loadJobs() }
    }

    private inline fun update(transform: (ManagerState) -> ManagerState) {
        mutable.update(transform)
    }

    /**
     * Allowed either for a fresh install (SSH connected, agent missing) or for an update on a
     * connected standalone backend, since && binds tighter than ||. An update is refused while any
     * job is queued or running.
     */
    private fun installAgent(update: Boolean = false) {
        require(state.value.connection == "ssh" && state.value.agentMissing || backend?.kind == "standalone" && update && state.value.connection == "connected") { "Сначала подключитесь к самостоятельному Xray по SSH" }
        if (update) { loadJobs(); require(state.value.jobs.none{it.optString("status") in setOf("queued","running")}) { "Дождитесь завершения серверных заданий перед обновлением службы" } }
        val profile = checkNotNull(state.value.selected) { "Профиль не выбран" }
        // The bundle is copied from the app assets into the cache, because upload takes a File;
        // finally deletes that copy on every path.
        val local = File(getApplication<Application>().cacheDir, "server-bundle.zip")
        try {
            getApplication<Application>().assets.open("server.zip").use { input -> local.outputStream().use { output -> input.copyTo(output) } }
            // umask 077 makes the remote folder private to the SSH user. The returned path must
            // match the expected mktemp name of 8 to 20 letters or digits before it is used in any
            // command.
            val temporary = ssh().command("umask 077; mktemp -d /tmp/xray-manager.XXXXXXXX").trim()
            require(temporary.matches(Regex("/tmp/xray-manager\\.[A-Za-z0-9]{8,20}"))) { "Сервер вернул некорректную временную папку" }
            ssh().upload(local, "$temporary/server.zip")
            val remoteDirectory = SshTransport.quote(temporary)
            // The archive is unpacked with Python's zipfile module under a 60 second limit, then
            // the installer runs with privileges under 120 seconds.
            ssh().command("python3 -m zipfile -e $remoteDirectory/server.zip $remoteDirectory", timeoutSeconds = 60)
            ssh().privileged("sh $remoteDirectory/server/install.sh", timeoutSeconds = 120)
            // Reconnects to pick up the new helper token and backend.
            connectInternal(profile.id)
            // On a fresh install, an empty public host in the server settings is filled with the profile's host.
            if (!update && backend?.kind == "standalone") {
                val settings = api().call("GET", "settings") as JSONObject
                if (settings.optString("publicHost").isBlank()) { api().call("PUT", "settings", JSONObject().put("publicHost", profile.host)); loadClients() }
            }
            success(if (update) "Служба управления обновлена; VPN-конфигурации и клиенты сохранены" else "Серверная служба установлена. Проверьте пути Xray в настройках сервера.")
        } finally { local.delete() }
    }


    /**
     * The bytes are zeroed before the reference is dropped, then the preview is removed from
     * state.
     */
    private fun clearVpnPreview() { preparedVpn?.snapshot?.bytes?.fill(0); preparedVpn = null; mutable.update { it.copy(vpnPreview = null) } }
    /**
     * The candidate is normalized by PanelBackupInspector and checked against the connected
     * backend kind; the server then builds a restore preview. The prepared restore is bound to the
     * selected profile, and the UI summary is a copy of the preview's summary with source, target
     * counts from the current lists, the SHA-256 fingerprint and byte size added.
     */
    private fun prepareVpn(candidate: VpnSnapshot) {
        val profile = checkNotNull(state.value.selected) { "Выберите получателя" }
        val backup = PanelBackupInspector.inspect(getApplication<Application>(), candidate)
        VpnBackupCodec.assertCompatible(backup, api().kind)
        val preview = api().previewVpnRestore(backup)
        preparedVpn = PreparedVpnRestore(profile, backup, preview); val summary = JSONObject(preview.optJSONObject("summary")?.toString() ?: "{}"); mutable.update { it.copy(vpnPreview = summary.put("sourceLabel", backup.info.optString("sourceLabel", "Резервная копия")).put("targetName", profile.name).put("targetHost", profile.host).put("targetClients", state.value.clients.size).put("targetInbounds", state.value.inbounds.size).put("sha256", backup.fingerprint()).put("size", backup.bytes.size)) } }

    /**
     * The target id in the payload must still equal the selected profile and the password must
     * have at least 12 characters. A blank backupId is passed as null. The file is opened with
     * "wt" so an existing file is truncated, and the encrypted bytes are zeroed after writing.
     */
    private fun exportVpnFile(data: JSONObject) {
        val profile = checkNotNull(state.value.selected) { "Подключитесь к серверу" }
        require(data.getString("targetId") == profile.id) { "Сервер изменился после выбора файла. Повторите экспорт." }
        val password = data.getString("password"); require(password.length >= 12) { "Пароль копии должен быть не короче 12 символов" }
        val snapshot = api().exportVpnBackup(data.optString("backupId").ifBlank { null })
        val normalized = PanelBackupInspector.inspect(getApplication<Application>(), snapshot)
        val enriched = JSONObject(normalized.info.toString()).put("sourceLabel", "${profile.name} (${profile.host})")
        val withSource = normalized.copy(info = enriched)
        val secret = password.toCharArray(); val encrypted = VpnBackupCodec.encrypt(withSource, secret)
        getApplication<Application>().contentResolver.openOutputStream(Uri.parse(data.getString("uri")), "wt")?.use { it.write(encrypted); it.flush() } ?: error("Не удалось записать выбранный файл")
        encrypted.fill(0)
        success("Защищённая копия VPN сохранена. Её можно восстановить на другом устройстве или сервере с тем же способом управления.")
    }

    /**
     * The target must still be the selected, connected server, and the stored source profile must
     * equal the one captured in the request; any edit since then throws. The source gets its own
     * SshTransport, closed by use on every path, while the target session stays open.
     */
    private fun fetchSource(request: SourceRequest, otp: String? = null) {
        if (state.value.selected != request.target || state.value.connection != "connected")
            throw IllegalArgumentException(
                "Получатель изменился. Начните перенос заново."
            )

        if (state.value.profiles.find { it.id == request.profile.id } != request.profile)
            throw IllegalArgumentException(
                "Данные источника изменились. Выберите его заново."
            )
        SshTransport(vault()).use { connection ->
            try {
                connection.connect(request.profile)
            } catch (error: HostKeyRequired) {
                // Re-raised with purpose "backupSource" so the host-key prompt is attributed to the source
                // connection, not the target.
                throw HostKeyRequired(error.prompt.copy(purpose = "backupSource"))
            }

            val profile = request.profile
            val retrieved =
                request.configPath?.let { path ->
                    require(
                        path.startsWith('/') && path.length < 4096 && '\u0000' !in path
                    ) {
                        "Укажите абсолютный путь к JSON-файлу Xray на источнике"
                    }
                    // head reads at most 4194304 bytes, 4 MiB, and the path is shell-quoted; the
                    // text must parse as a JSON object.
                    val raw = connection.privileged("head -c 4194304 -- ${SshTransport.quote(path)}")
                    val json =
                        try {
                            JSONObject(raw)
                        } catch (e: Exception) {
                            throw IllegalArgumentException(
                                "Указанный файл не является JSON-конфигурацией Xray"
                            )
                        }
                    VpnSnapshot(
                        "xray-config",
                        json.toString().toByteArray(),
                        JSONObject(),
                    )
                }
                    ?: run {
                        // Prints "panel" when a 3x-ui / x-ui installation (native or in Docker) is found.
                        val hasPanel =
                            connection.command(
                                    "if command -v x-ui >/dev/null 2>&1 || [ -d /usr/local/x-ui ] || [ -d /opt/3x-ui ]; then printf panel; elif command -v docker >/dev/null 2>&1 && docker ps --format '{{.Image}} {{.Names}}' 2>/dev/null | grep -Eq '(3x-ui|x-ui)'; then printf panel; else printf standalone; fi"
                                )
                                .trim() == "panel"
                        // Same backend choice as connectInternal, but discoverPanel is told not to
                        // persist, and the source backend lives only as long as this SSH
                        // connection.
                        val backend =
                            if (profile.mode == "panel" || (profile.mode == "auto" && (hasPanel || profile.panelToken.isNotBlank() || profile.panelUsername.isNotBlank()))) {
                                val discovered = discoverPanel(profile, connection, false)
                                val endpoint = panelEndpoint(discovered, connection)
                                val panel = PanelBackend(endpoint, discovered, getApplication(), vault())
                                try {
                                    panel.login(otp.orEmpty())
                                } catch (error: ApiFailure) {
                                    // Without a stored token, rejected credentials ask for the source's 2FA code.
                                    if (!profile.panelToken.isNotBlank() && error.status in setOf(400, 401, 403))
                                        // Instead of throwing, a rejected login without a stored
                                        // token sets sourceOtpRequired with an error and keeps
                                        // sourceRequest, so the sourceOtp action can retry with a
                                        // code.
                                        mutable.update { state ->
                                            state.copy(
                                                error =
                                                    "Не удалось войти в панель источника. Проверьте пароль и при необходимости введите её код 2FA.",
                                                sourceOtpRequired = true,
                                            )
                                        }
                                    else throw error
                                    // Leaves the use block without preparing a preview, so no
                                    // success notice overwrites the error set above.
                                    return@use
                                }
                                panel
                            } else {
                                val token = readToken(connection)
                                require(token.isNotBlank()) {
                                    "На источнике нет Xray Manager. Выберите режим «JSON по SSH» или установите службу управления, подключившись к источнику отдельно."
                                }
                                AgentBackend(
                                    HttpEndpoint("http://127.0.0.1:${connection.forward(profile.helperPort)}", token)
                                )
                            }
                        backend.exportVpnBackup()
                    }

            // Checked again after the source transfer, because the target could change while it
            // ran.
            require(state.value.selected == request.target) { "Получатель изменился" }
            val snapshot = retrieved.copy(info =
                JSONObject(retrieved.info.toString()).put(
                    "sourceLabel",
                    "${profile.name} (${profile.host})${request.configPath?.let { " · $it" }.orEmpty()}",
                )
            )
            // The source request is cleared only after the preview is prepared; if preparation
            // throws, the request stays for a retry.
            prepareVpn(snapshot)
            sourceRequest = null
            success(
                "Копия получена с источника. Проверьте состав и получателя перед восстановлением."
            )
        }
    }

    /**
     * Accepts the config as a JSON object or as JSON text; a missing "config" key throws
     * JSONException from the lookup itself.
     */
    private fun jsonConfig(value: JSONObject): JSONObject =
        when (val raw = value["config"]) {
            is JSONObject -> raw
            is String -> JSONObject(raw)
            else -> throw IllegalArgumentException("Конфигурация должна быть объектом JSON")
        }

    /**
     * Non-array replies give an empty list; a non-object element throws JSONException.
     */
    private fun arrayObjects(value: Any?): List<JSONObject> =
        (value as? JSONArray)?.let { array -> (0 until array.length()).map(array::getJSONObject) }
            ?: emptyList()

    private fun pretty(value: Any): String =
        when (value) {
            is JSONObject -> value.toString(2)
            is JSONArray -> value.toString(2)
            else -> value.toString()
        }

    /**
     * URLEncoder form-encodes a space as "+", so it is replaced with "%20" for use in a path. "a
     * b" becomes "a%20b", while a literal "+" was already turned into "%2B" and is unchanged.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Only notice is set; completion markers are written by the callers that need them.
     */
    private fun success(message: String) = mutable.update { it.copy(notice = message) }

    // Hides profile secrets from the message before it is shown.
    private fun Exception.safeMessage(): String {
        // A null message becomes a generic text. Secrets of three characters or fewer are skipped,
        // so short values do not mask ordinary words.
        val raw = message ?: "Не удалось выполнить операцию"
        return state.value.profiles
            .flatMap {
                listOf(
                    it.password,
                    it.privateKey,
                    it.passphrase,
                    it.panelPassword,
                    it.panelToken,
                )
            }
            .filter { it.length > 3 }
            .fold(raw) { text, secret -> text.replace(secret, "[скрыто]") }
            .let {
                // SSH authentication failures and any text mentioning sudo are replaced by fixed
                // explanations; other messages are cut to 1600 characters.
                when {
                    it.contains("Exhausted available authentication", ignoreCase = true) ->
                        "SSH отклонил вход. Проверьте пользователя, пароль, ключ и парольную фразу."
                    it.contains("sudo", ignoreCase = true) ->
                        "Для операции нужны root или настроенные права sudo без пароля. Права на сервере не изменены."
                    else -> it.take(1_600)
                }
            }
    }

    /**
     * Every five seconds a tick runs only while in the foreground, unlocked, connected and not
     * busy, and then under the mutex. lastHistory lives across ticks and is handed to pollOnce on
     * each one.
     */
    private fun startPolling() {
        polling?.cancel()
        polling = viewModelScope.launch {
            val lastHistory = Ref.LongRef()
            while (isActive) {
                delay(5_000)
                if (foreground && !state.value.locked && state.value.connection == "connected" && !state.value.busy) {
                    mutex.withLock {
                        try {
                            // On failure the last status is copied with "stale" set to true, so
                            // the screen keeps values but can mark them as old.
                            withContext(Dispatchers.IO) { pollOnce(this@ManagerViewModel, lastHistory) }
                        } catch (_: Exception) {
                            // Keep the last status but mark it as stale.
                            mutable.update { c -> c.copy(status = c.status?.let { s -> JSONObject(s.toString()).put("stale", true) }) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Auto-connect needs a pending id, no unified mode, the app in the foreground, unlocked and
     * idle. The id is consumed before the connection check, so it is tried at most once; if the
     * app went to the background or locked while queued, the id is put back.
     */
    private fun autoConnectIfReady() {
        if (unifiedMode) return; val id = pendingAutoConnect ?: return
        if (!foreground || state.value.locked || state.value.busy) return
        pendingAutoConnect = null; if (state.value.connection != "disconnected") return
        if (state.value.profiles.none { profile -> profile.id == id }) return; runOperation { if (foreground && !state.value.locked) connectInternal(id) else pendingAutoConnect = id }
    }

    /**
     * Locks only when the lock is enabled; the timer is cancelled either way.
     */
    fun screenOff() {
        lockTimer?.cancel(); if (state.value.lockEnabled) mutable.update { s -> s.copy(locked = true) }
    }

    /**
     * A delay of 0 never expires by time. With 30 seconds, lastInteraction 10_000 and elapsed
     * 40_000, the difference is 30_000, which is not less than 30_000, so it has expired.
     */
    private fun expired() = state.value.lockDelaySeconds > 0 && (elapsed() - lastInteraction) >= state.value.lockDelaySeconds * 1000L

    /**
     * Sleeps for the time left, recomputed each round, because userInteraction may have moved
     * lastInteraction. With 60 seconds and 20 seconds gone it sleeps 40_000 ms; coerceAtLeast
     * keeps each delay at one millisecond or more.
     */
    internal fun scheduleLock() {
        lockTimer?.cancel(); val seconds = state.value.lockDelaySeconds
        if (state.value.lockEnabled && !state.value.locked && seconds > 0) lockTimer = viewModelScope.launch {
            while (!expired()) delay((seconds * 1000L - (elapsed() - lastInteraction)).coerceAtLeast(1L)); screenOff()
        }
    }

    fun userInteraction() {
        // An interaction arriving after the delay ran out locks instead of extending the session.
        if (state.value.lockEnabled && !state.value.locked) if (expired()) screenOff() else lastInteraction = elapsed()
    }

    fun foreground(value: Boolean) {
        foreground = value
        // Leaving the foreground locks at once when the delay is 0; returning after the delay has
        // run out locks as well.
        if (state.value.lockEnabled && ((!value && state.value.lockDelaySeconds == 0) || expired())) screenOff()
        if (value) {
            scheduleLock()
            autoConnectIfReady()
        }
    }

    fun unlock() {
        // The timestamp is reset before unlocking, so expired() does not lock again at once;
        // pending auto-connect may then run.
        lastInteraction = elapsed(); mutable.update { s -> s.copy(locked = false) }; scheduleLock(); autoConnectIfReady()
    }

    override fun clearMessage() = mutable.update { s -> s.copy(notice = null, error = null) }
    override fun onCleared() {
        // Polling is cancelled before the transport is closed, so no tick starts on a closed
        // connection.
        polling?.cancel(); transport?.close(); super.onCleared()
    }

    /**
     * profile and target are snapshots taken when a transfer starts; fetchSource compares them
     * with the current stored values to detect edits.
     */
    private data class SourceRequest(val profile: ServerProfile, val target: ServerProfile, val configPath: String?)
}
