package dev.xray.manager

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ManagerViewModel(application: Application) : AndroidViewModel(application), ManagerActions {
    private val mutable: MutableStateFlow<ManagerState>
    private var vault: SecureVault? = null
    private var transport: SshTransport? = null
    private var backend: Backend? = null
    private var polling: Job? = null
    private var pendingAutoConnect: String? = null
    private var sourceRequest: SourceRequest? = null
    private var preparedVpn: PreparedVpnRestore? = null
    val state: StateFlow<ManagerState>

    private fun connectInternal(id: String, otp: String? = null) {
        var profile = state.value.profiles.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("Профиль сервера не найден")
        // Passing id keeps this profile's login fields, because forStorage is skipped for it. The
        // profile was already read above, so the reconnect still has them.
        disconnectInternal(id)
        // Start from a fresh state, keeping only the profiles, lock settings and last completion.
        mutable.update {
            ManagerState(
                profiles = it.profiles,
                selectedId = id,
                connectionState = "connecting",
                loading = true,
                lockEnabled = it.lockEnabled,
                locked = it.locked,
                lockDelaySeconds = it.lockDelaySeconds,
                completedAction = it.completedAction,
                completedId = it.completedId,
                completionSequence = it.completionSequence,
            )
        }
        ssh().connect(profile)
        mutable.update { it.copy(connectionState = "ssh") }
        // Detects a 3x-UI panel installed directly or running in Docker.
        val hasPanel = ssh().command(
            "if command -v x-ui >/dev/null 2>&1 || [ -d /usr/local/x-ui ] || [ -d /opt/3x-ui ]; then printf panel; " +
                "elif command -v docker >/dev/null 2>&1 && docker ps --format '{{.Image}} {{.Names}}' 2>/dev/null | " +
                "grep -Eq '(3x-ui|x-ui)'; then printf panel; else printf standalone; fi",
        ).trim() == "panel"
        // Panel mode is used when chosen explicitly, or in auto mode when a panel was detected or
        // panel credentials exist.
        if (profile.mode == "panel" || (profile.mode == "auto" && (hasPanel || profile.panelToken.isNotBlank() || profile.panelUsername.isNotBlank()))) {
            profile = discoverPanel(profile, ssh(), true)
            backend = PanelBackend(panelEndpoint(profile, ssh()), profile, getApplication(), vault()).also { panel ->
                try {
                    panel.login(otp)
                } catch (error: ApiFailure) {
                    // With a stored panel token, auth errors are rethrown unchanged. Only password
                    // logins turn 400/401/403 into PanelLoginFailure.
                    if (profile.panelToken.isBlank() && error.status in setOf(400, 401, 403)) {
                        throw PanelLoginFailure(error.message ?: "Не удалось войти в панель")
                    }
                    throw error
                }
            }
        } else {
            // Standalone mode is refused on a host with 3x-UI, since both would manage the same
            // Xray.
            if (hasPanel) {
                throw IllegalArgumentException("На сервере обнаружена 3x-UI. Выберите режим панели, чтобы не создать конфликт управления Xray.")
            }
            val token = readToken()
            // With no token the connection stays at "ssh" in safe mode. No backend is set and
            // polling is never started.
            if (token.isBlank()) {
                mutable.update {
                    it.copy(
                        connectionState = "ssh",
                        log = "SSH подключён. Для управления самостоятельным Xray установите серверную службу.",
                        safeMode = true,
                    )
                }
                return
            }
            val localPort = ssh().forward(profile.helperPort)
            backend = AgentBackend(HttpEndpoint("http://127.0.0.1:$localPort", token))
        }
        val capabilities = api().call("GET", "capabilities") as? JSONObject ?: JSONObject()
        // Recorded only after the capabilities call succeeds.
        vault().rememberConnected(profile.id)
        mutable.update {
            it.copy(
                connectionState = "connected",
                backendKind = api().kind,
                log = "Подключено к ${profile.name}",
                capabilities = capabilities,
                safeMode = false,
            )
        }
        refreshAll()
        startPolling()
    }

    private fun readToken(connection: SshTransport = ssh()): String {
        val token = connection.privileged("if [ -f /var/lib/xray-manager/token ]; then cat /var/lib/xray-manager/token; fi").trim()
        // An empty token means the file is absent and is returned as is. Any other value must be
        // 24–256 characters from the allowed set.
        if (token.isNotEmpty() && !Regex("[A-Za-z0-9_=-]{24,256}").matches(token)) {
            throw IllegalArgumentException("Некорректный токен серверной службы")
        }
        return token
    }

    private fun discoverPanel(profile: ServerProfile, connection: SshTransport, persist: Boolean): ServerProfile {
        // With autodetect off the profile is returned unchanged and the script never runs.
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
        // The profile is saved only when persist is true, and vault and state are updated
        // together.
        if (persist) {
            val updated = state.value.profiles.map { if (it.id == profile.id) discovered else it }
            vault().save(updated)
            mutable.update { it.copy(profiles = updated) }
        }
        return discovered
    }

    private fun panelEndpoint(profile: ServerProfile, connection: SshTransport): HttpEndpoint {
        val localPort = connection.forward(profile.panelPort, PanelDiscovery.tunnelHost(profile))
        var tlsHost = PanelDiscovery.tlsHost(profile)
        // IPv6 literals need brackets inside a URL.
        if (tlsHost.contains(':')) {
            tlsHost = "[$tlsHost]"
        }
        val url = "${if (profile.panelTls) "https" else "http"}://" +
            "${if (profile.panelTls) tlsHost else "127.0.0.1"}:$localPort/" +
            profile.panelBasePath.trim('/')
        return HttpEndpoint(url, profile.panelToken, tlsHost)
    }

    override fun disconnect() {
        // Drops any queued auto-connect so it does not follow this disconnect.
        pendingAutoConnect = null
        runOperation { disconnectInternal() }
    }

    private fun disconnectInternal(keepLoginFor: String? = null) {
        // Zeroes the snapshot bytes before the reference is dropped.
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
                    // The selected profile is reduced by forStorage unless it is the one being
                    // reconnected.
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

    override fun approveHostKey(accept: Boolean) {
        val request = state.value.hostKey ?: return
        // Clears the prompt before acting, so the same request is handled once.
        mutable.update { it.copy(hostKey = null) }
        if (request.purpose == "backupSource") {
            if (accept) {
                runOperation {
                    // sourceRequest may have been cleared by a disconnect while the prompt was
                    // open.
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
            // first throws if the profile was removed meanwhile, and runOperation receives that
            // failure.
            val profile = state.value.profiles.first { it.id == request.serverId }
            vault().trust(profile.host, profile.port, request.fingerprint)
            connectInternal(profile.id)
        }
    }
}
