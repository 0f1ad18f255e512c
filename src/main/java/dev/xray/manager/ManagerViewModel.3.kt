package dev.xray.manager

import android.app.Application
import android.net.Uri
import android.app.KeyguardManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class ManagerViewModel(application: Application) : AndroidViewModel(application), ManagerActions {
    override fun dispatch(action: String, payload: String) {
        // Selection and backend are captured when the action is dispatched, so the check inside
        // runOperation can tell whether either changed before the operation actually ran.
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
            // Remote actions are refused if the user switched server or the connection was
            // replaced in between, so a request is never sent to a server other than the one it
            // was issued for.
            if (!mutatesUiState && (state.value.selected != selectedAtRequest || backend != backendAtRequest)) {
                throw IllegalArgumentException("Сервер или соединение изменились. Повторите действие для выбранного сервера.")
            }
            // Every action, including ones that read no fields, needs a payload that parses as a
            // JSON object. Otherwise parsing throws inside runOperation.
            val data = JSONObject(payload)
            when (action) {
                "lockToggle" -> {
                    val enabled = data.getBoolean("enabled")
                    // Only enabling the lock requires a secure lock screen; turning it off is
                    // always allowed.
                    if (enabled) {
                        val keyguard = getApplication<Application>().getSystemService(KeyguardManager::class.java)
                        if (!keyguard.isDeviceSecure) throw IllegalArgumentException("Сначала установите код блокировки в настройках Android")
                    }
                    // The vault is changed before the state, so the UI shows "locked" only after
                    // the setting is stored.
                    vault().setLock(enabled)
                    mutable.update { it.copy(locked = enabled) }
                    viewModelScope.launch { lockToggleEffect() }
                }

                "lockDelay" -> {
                    val seconds = data.getInt("seconds")
                    vault().setLockDelay(seconds)
                    mutable.update { it.copy(lockDelaySeconds = seconds) }
                    viewModelScope.launch { lockDelayEffect() }
                }

                "refresh" -> refreshAll()

                "clients" -> loadClients()

                "inbounds" -> loadInbounds()

                "history" -> {
                    // Without a "period" field, the currently shown period is reloaded.
                    val requestedPeriod = data.optString("period", state.value.historyPeriod)
                    loadHistory(requestedPeriod)
                }
                "config" -> loadConfig()
                "apiSchema" -> {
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
                    // Subscription settings are fetched only from a panel or a server that
                    // advertises them; otherwise the state is left as it was.
                    if (
                        api().kind == "panel" ||
                        state.value.capabilities.optBoolean("subscriptionSettings")
                    ) {
                        val subscriptionSettings = api().call("GET", "subscriptions") as JSONObject
                        mutable.update { it.copy(subscriptionSettings = subscriptionSettings) }
                    }
                }
                "saveSubscriptions" -> {
                    val subscriptionSettings = api().call("PUT", "subscriptions", data) as JSONObject
                    mutable.update {
                        it.copy(
                            subscriptionSettings = subscriptionSettings,
                            subscriptionEditable = api().kind == "panel",
                        )
                    }
                    success("Настройки подписок сохранены")
                    loadClients()
                }
                "backups" -> loadBackups()
                "geoUpdate" -> {
                    // Refused before any job is created when the server does not advertise geo
                    // updates.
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
                "updateAgent" -> installAgent(force = true)
                "installAgent" -> installAgent()
                "fetchSourceVpn" -> {
                    // Any earlier preview is dropped first, so a failed fetch cannot leave a stale
                    // preview that could then be applied.
                    clearVpnPreview()
                    val target = state.value.selected ?: throw IllegalStateException("Выберите получателя")
                    val source = state.value.profiles.firstOrNull { it.id == data.getString("sourceId") }
                        ?: throw IllegalStateException("Добавьте SSH-профиль источника")
                    // Fetching from the target itself is refused; source and target must be
                    // different profiles.
                    if (source.id == target.id) {
                        throw IllegalArgumentException("Выберите другой сервер-источник")
                    }
                    val request = SourceRequest(source, target, data.optString("configPath").takeIf(String::isNotBlank))
                    // Kept so that "sourceOtp" can repeat the same fetch with a one-time code;
                    // "cancelSource" drops it.
                    sourceRequest = request
                    fetchSource(request)
                }
                "loginOtp" -> {
                    connectInternal(state.value.selectedId ?: throw IllegalStateException("Выберите сервер"), data.getString("code"))
                }
                "cancelSource" -> {
                    sourceRequest = null
                    mutable.update { it.copy(sourceOtpRequired = false) }
                }
                "sourceOtp" -> {
                    // The OTP prompt is hidden before the request is looked up, so it also closes
                    // when the request is gone and this action throws.
                    mutable.update { it.copy(sourceOtpRequired = false) }
                    val request = sourceRequest
                        ?: throw IllegalStateException("Выберите источник заново")
                    fetchSource(request, data.getString("code"))
                }
                "exportProfiles" -> {
                    mutable.update {
                        it.copy(
                            profileExport =
                                vault().export(
                                    data.getString("password").toCharArray(),
                                ),
                        )
                    }
                }
                "clearExport" -> {
                    // An empty string means that no export is pending.
                    mutable.update { it.copy(profileExport = "") }
                }
                "importProfiles" -> {
                    // The connection is closed before importing because the import replaces the
                    // stored profiles, and the connected one may no longer exist.
                    disconnectInternal()
                    vault().importEncrypted(
                        data.getString("text"),
                        data.getString("password").toCharArray(),
                    )
                    mutable.update { current ->
                        val profiles = vault().profiles()
                        val currentSelected =
                            profiles.firstOrNull { it.id == current.selectedId }?.id
                        // The previous selection is kept if its id survived the import. Otherwise
                        // the first profile is selected, or nothing if the vault is now empty.
                        val selectedId = currentSelected ?: profiles.firstOrNull()?.id
                        current.copy(
                            profiles = profiles,
                            selectedId = selectedId,
                            message = "Профили импортированы. Соединение закрыто; подключитесь к выбранному серверу заново.",
                        )
                    }
                }
                "saveInbound" -> {
                    val id = data.optString("id")
                    // A blank or missing id creates a new inbound; otherwise the inbound with that
                    // id is replaced.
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
                    val id = data.optString("id")
                    try {
                        if (id.isBlank()) api().call("POST", "clients", data)
                        else api().call("PUT", "clients/${encode(id)}", data)
                    } catch (error: Exception) {
                        // A failed request may still have been applied, so the lists are
                        // reloaded before the failure is reported.
                        runCatching {
                            // Reload failures are swallowed here so that the RemoteFailure below,
                            // not a reload error, is what gets reported.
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
                                            // Only the matching client is copied and changed, and
                                            // every other entry is kept as the same object. Fields
                                            // are overwritten only when the response has a
                                            // non-blank value, and the links array only when it is
                                            // present.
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
                    val diff = api().call("POST", "advanced", data)
                    mutable.update { it.copy(advancedDiff = pretty(diff)) }
                }
                "backup" -> {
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
                    val bytes = getApplication<Application>().contentResolver
                        .openInputStream(Uri.parse(data.getString("uri")))
                        ?.use { VpnBackupCodec.readBounded(it) }
                        ?: throw IllegalStateException("Не удалось прочитать выбранный файл")
                    val parsed = VpnBackupCodec.decode(
                        bytes,
                        data.optString("password").toCharArray(),
                    )
                    // The info is copied into a new JSONObject before the label is added, so the
                    // decoded info object is left unchanged.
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
                    // The preview must come from an earlier inspect action; it is checked against
                    // the current server and backend kind before anything is sent.
                    val prepared = preparedVpn
                        ?: throw IllegalStateException("Сначала выберите и проверьте копию")
                    prepared.assertTarget(state.value.selected, api().kind)
                    val result = api().applyVpnRestore(prepared.snapshot, prepared.preview)
                    // The preview is cleared only after a successful apply; if the apply throws,
                    // it stays so the user can retry.
                    clearVpnPreview()
                    // After a restore that needs a reconnect, the old credentials may no longer be
                    // valid, so the session is closed instead of reloading data.
                    if (result.optBoolean("reconnectRequired")) {
                        // The panel restarts with the restored credentials, so the current session is closed.
                        disconnectInternal()
                        success(
                            "База отправлена в 3x-UI. Панель перезапускается; " +
                                "подключитесь заново с учётными данными из копии. " +
                                "Страховочная копия: ${result.optString("safetyBackupId")}",
                        )
                    } else {
                        // The restore already succeeded, so a failed refresh must not turn the
                        // result into an error.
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
                    // A missing status or xray section counts as not installed.
                    val xrayInstalled = state.value.status?.optJSONObject("xray")?.optBoolean("installed") == true
                    if (xrayInstalled) {
                        throw IllegalArgumentException("Xray уже установлен. Используйте обновление существующей установки.")
                    }
                    // Service settings are written before the install job is queued, so the job
                    // runs with managedService on and the selected host as public host.
                    api().call(
                        "PUT",
                        "settings",
                        JSONObject().put("managedService", true).put("publicHost", state.value.selected?.host ?: ""),
                    )
                    createJob(JSONObject().put("type", "install").put("version", data.getString("version")))
                }
                "update" -> {
                    val version = data.getString("version")
                    // Status is reloaded so that the version comparison uses the server's current
                    // version and not a cached one.
                    loadStatus()
                    val currentVersion = CoreVersion.parse(state.value.status?.optJSONObject("xray")?.optString("version").orEmpty())
                    // The requested version must be in the loaded list and differ from the
                    // installed one. Versions are compared after parsing, so two spellings of the
                    // same release count as equal.
                    if (
                        version !in state.value.availableVersions ||
                        CoreVersion.parse(version) == currentVersion
                    ) {
                        throw IllegalArgumentException("Проверьте список версий. Выбранный релиз недоступен или уже установлен.")
                    }
                    createJob(
                        JSONObject()
                            .put("type", "update")
                            .put("version", version),
                    )
                    // Reloaded again so that the status reflects the queued update.
                    loadStatus()
                }
                "logout" -> {
                    // Pending auto-connect is cleared first so that no reconnect is attempted with
                    // the logins being forgotten.
                    pendingAutoConnect = null
                    val profiles = vault().forgetLogins()
                    disconnectInternal()
                    mutable.update {
                        it.copy(
                            profiles = profiles,
                            message = "Вы вышли. Профили серверов сохранены.",
                        )
                    }
                }
                "restartSubscriptions" -> {
                    // The panel restarts, so the current connection is closed.
                    api().call("POST", "subscriptions/restart")
                    // Closed only after the restart request succeeded; if the call throws, the
                    // connection stays open.
                    disconnectInternal()
                    success("Перезапуск панели запрошен. Через несколько секунд подключитесь к серверу.")
                }
                else -> throw IllegalArgumentException("Неизвестное действие: $action")
            }
            // Reached only when the action body returned without throwing. The sequence number
            // grows on every completion, so repeating the same action on the same record still
            // shows up as a new completion. completedRecordId is empty when the payload has no id.
            mutable.update {
                it.copy(
                    completedAction = action,
                    completedRecordId = data.optString("id"),
                    completionSequence = it.completionSequence + 1,
                )
            }
        }
    }

}
