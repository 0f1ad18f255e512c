package dev.xray.manager

import android.app.Application
import android.app.KeyguardManager
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

class ManagerViewModel(
    application: Application,
    private val elapsed: () -> Long = { SystemClock.elapsedRealtime() },
) : AndroidViewModel(application), ManagerActions {
    private val mutable = MutableStateFlow(ManagerState())
    override val state: StateFlow<ManagerState> = mutable.asStateFlow()
    private val mutex = Mutex()
    private var vault: SecureVault? = null
    private var transport: SshTransport? = null
    private var backend: Backend? = null
    private var polling: Job? = null
    private var lockTimer: Job? = null
    private var pendingAutoConnect: String? = null
    private var sourceRequest: SourceRequest? = null
    private var preparedVpn: PreparedVpnRestore? = null
    private var unifiedMode = false
    @Volatile
    private var watchingHistory = false
    private var foreground = true
    private var lastInteraction = elapsed()

    // If the vault cannot be opened, vault and transport stay null and every later vault() call
    // throws "unavailable". The error text is shown instead of crashing.
    init {
        runCatching {
            val secure = SecureVault(application)
            vault = secure
            transport = SshTransport(secure)
            secure.applySecurityDefault()
            val profiles = secure.profiles()
            // Kept until unlock, which connects to it automatically unless unified mode is on.
            pendingAutoConnect = secure.lastConnectedId()
            mutable.value = ManagerState(
                profiles = profiles,
                selectedId = pendingAutoConnect ?: profiles.firstOrNull()?.id,
                lockEnabled = secure.lockEnabled(),
                lockForeground = secure.lockEnabled(),
                lockIntervalSeconds = secure.lockDelaySeconds(),
            )
        }.onFailure {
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

    internal fun useUnifiedInterface(enabled: Boolean) {
        unifiedMode = enabled
        // Enabling unified mode cancels any pending auto-connect and closes the current backend.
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

    internal fun refreshStoredProfiles() {
        mutable.update { it.copy(profiles = vault().profiles()) }
    }

    fun userInteraction() {
        val now = elapsed()
        // Throttles to one recorded interaction per second. With lastInteraction at 1000, a call
        // at 1500 is ignored and a call at 2000 is recorded.
        if (now - lastInteraction >= 1_000) {
            lastInteraction = now
            if (mutable.value.locked) vault().touch()
        }
    }

    fun setForeground(value: Boolean) {
        foreground = value
        // Going to the background starts the lock timer. Returning only cancels it if the app has
        // not locked meanwhile.
        if (!value) scheduleLock() else if (!mutable.value.locked) {
            lockTimer?.cancel()
            lockTimer = null
        }
    }

    fun lock() {
        // Cleared before the early return, so a pending auto-connect is dropped even when the app
        // is already locked.
        pendingAutoConnect = null
        if (mutable.value.locked) return
        vault().lock()
        polling?.cancel()
        backend?.close()
        backend = null
        // The state is replaced rather than copied, so profiles, selection, logs and statistics
        // are all dropped while locked.
        mutable.value = ManagerState(
            profiles = emptyList(),
            lockEnabled = vault().lockEnabled(),
            lockForeground = vault().lockEnabled(),
            lockIntervalSeconds = vault().lockDelaySeconds(),
            locked = true,
        )
    }

    fun unlock(authorized: Boolean) = runOperation {
        if (!authorized) throw IllegalStateException("Подтвердите вход устройства")
        vault().unlock()
        val profiles = vault().profiles()
        mutable.update {
            it.copy(
                profiles = profiles,
                selectedId = vault().lastConnectedId() ?: profiles.firstOrNull()?.id,
                locked = false,
            )
        }
        scheduleLock()
        // Runs inside this operation's lock, so it does not go through runOperation again.
        pendingAutoConnect?.takeIf { !unifiedMode }?.let(::connectInternal)
        pendingAutoConnect = null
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
    internal fun interfaceSecurity(enabled: Boolean, seconds: Int) {
        require(!state.value.locked) { "Сначала разблокируйте приложение" }
        // Only durations listed in lockIntervals are accepted.
        require(seconds in lockIntervals.keys)
        if (enabled) {
            val keyguard = getApplication<Application>()
                .getSystemService(KeyguardManager::class.java)
            // A device lock is required before the in-app lock can be enabled.
            require(keyguard.isDeviceSecure) {
                "Сначала установите PIN или пароль в настройках Android"
            }
        }
        vault().setLock(enabled)
        vault().setLockDelay(seconds)
        mutable.update {
            it.copy(
                lockForeground = enabled,
                lockIntervalSeconds = seconds,
            )
        }
        // Records an interaction first so the rescheduled timer counts from now under the new
        // delay.
        viewModelScope.launch {
            userInteraction()
            scheduleLock()
        }
    }

    private fun ssh(): SshTransport = transport
        ?: error("SSH недоступен")

    private fun api(): Backend = backend
        ?: error("Подключитесь к серверу")

    // Calls made while another operation holds the mutex are dropped, not queued. Blocks run in
    // viewModelScope, so they are not on a background dispatcher unless they switch themselves.
    private fun runOperation(block: () -> Unit) {
        if (!mutex.tryLock()) return
        viewModelScope.launch {
            mutable.update { it.copy(busy = true, error = null) }
            runCatching(block)
                .onFailure { error -> mutable.update { it.copy(error = error.message ?: "Операция не выполнена") } }
            // The mutex is released before busy is cleared, so a new operation can begin while
            // busy still reads true.
            mutex.unlock()
            mutable.update { it.copy(busy = false) }
        }
    }

    override fun saveProfile(profile: ServerProfile) = runOperation {
        // Fields are trimmed before validation, so surrounding whitespace never fails validation
        // or reaches the vault.
        val normalized = profile.copy(
            name = profile.name.trim(),
            host = profile.host.trim(),
            username = profile.username.trim(),
        )
        ProfileCodec.validate(normalized)
        val old = mutable.value.profiles.firstOrNull { it.id == normalized.id }
        // Only a changed profile that is currently selected drops the live connection. An
        // identical resave keeps it.
        if (old != null && old != normalized && mutable.value.selectedId == normalized.id) disconnectInternal()
        // Replacing by id moves the edited profile to the end of the list.
        val profiles = mutable.value.profiles.filterNot { it.id == normalized.id } + normalized
        vault().save(profiles)
        mutable.update {
            it.copy(
                profiles = profiles,
                selectedId = it.selectedId ?: normalized.id,
                message = "Сервер сохранён",
                completionAction = "saveProfile",
                completionId = normalized.id,
                completionSequence = it.completionSequence + 1L,
            )
        }
    }

    override fun removeProfile(id: String) = runOperation {
        if (mutable.value.selectedId == id) disconnectInternal()
        val profiles = mutable.value.profiles.filterNot { it.id == id }
        vault().save(profiles)
        mutable.update {
            it.copy(
                profiles = profiles,
                selectedId = if (it.selectedId == id) profiles.firstOrNull()?.id else it.selectedId,
                message = "Профиль удалён с устройства",
            )
        }
    }

    override fun connect(id: String) {
        pendingAutoConnect = null
        runOperation { connectInternal(id) }
    }

    private fun connectInternal(id: String, otp: String = "") {
        // first throws if the id is not among the loaded profiles, and runOperation reports that
        // as an error.
        val profile = mutable.value.profiles.first { it.id == id }
        val preparedLocally = profile.authenticatorPrepared
        // The previous poller and backend are shut down before being replaced, so two never run at
        // once.
        polling?.cancel()
        backend?.close()
        val nextBackend = when (profile.protocol) {
            ServerProtocol.NAIVE_SSH -> ssh()
            ServerProtocol.WIRE_GUARD ->
                ApiBackend(WireGuardAuth.client(vault(), profile.host, otp), "wireguard")
        }
        backend = nextBackend
        mutable.update {
            it.copy(
                selectedId = id,
                message = when (profile.protocol) {
                    ServerProtocol.NAIVE_SSH -> "SSH NaiveProxy-клиент подключён"
                    ServerProtocol.WIRE_GUARD -> "WireGuard-сессия подключена"
                },
                logs = emptyList(),
                statistics = null,
                authenticatorPrepared = preparedLocally,
                requiresOtp = false,
            )
        }
        vault().saveLastConnected(id)
        startPolling()
    }

    override fun disconnect() = runOperation {
        disconnectInternal()
    }

    private fun disconnectInternal(id: String? = null) {
        polling?.cancel()
        polling = null
        backend?.close()
        backend = null
        // A null id always counts as the selected server. Otherwise, displayed status, logs and
        // statistics are reset only when the id matches the selection.
        val selected = id == null || mutable.value.selectedId == id
        mutable.update {
            it.copy(
                serverState = ServerState(if (selected) "IDLE" else it.serverState.state),
                statistics = if (selected) null else it.statistics,
                logs = if (selected) emptyList() else it.logs,
            )
        }
    }

    override fun startServer() = runOperation {
        ApiBackend(api(), "wireguard").stop("start")
        val profile = mutable.value.profiles.first { it.id == mutable.value.selectedId }
        // A blank remoteDirectory falls back to the username default. For "/opt/x", the config
        // path is "/opt/x/config/config.installed.yaml" and the process pattern is "/opt/x/naive".
        val directory = File(profile.remoteDirectory.ifBlank {
            ProfileCodec.defaultRemoteDirectory(profile.username)
        })
        ssh().sendSignal(
            vaultId = mutable.value.selectedId ?: error("Сервер не выбран"),
            configPath = "${directory.path}/config/config.installed.yaml",
            processPattern = "${directory.path}/naive",
            signal = "-USR1",
        )
        mutable.update { it.copy(message = "Запрос на применение отправлен") }
        // Runs in its own coroutine, so the status refresh one second later happens after this
        // operation has released the mutex.
        viewModelScope.launch {
            delay(1_000)
            refreshStatus(allowModeChange = false)
            mutable.update { it.copy(message = "Запрос запуска отправлен") }
        }
    }

    override fun stopServer() = runOperation { stopInternal() }

    private fun stopInternal() {
        val selected = mutable.value.selectedId ?: error("Сервер не выбран")
        ApiBackend(api(), "wireguard").stop("останова")
        val profile = mutable.value.profiles.first { it.id == selected }
        val directory = File(profile.remoteDirectory.ifBlank {
            ProfileCodec.defaultRemoteDirectory(profile.username)
        })
        ssh().sendSignal(
            vaultId = selected,
            configPath = "${directory.path}/config/config.installed.yaml",
            processPattern = "${directory.path}/naive",
            signal = "-USR2",
        )
        mutable.update {
            it.copy(
                message = "Запрос на остановку отправлен",
                statistics = null,
            )
        }
    }

    override fun restartServer() = runOperation {
        ApiBackend(api(), "wireguard").stop("перезапуска")
        startServer()
    }

    override fun applyServer() = runOperation {
        ApiBackend(api(), "wireguard").stop("выключения приложения")
        disconnectInternal()
    }

}
