package dev.xray.manager

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ManagerViewModel(application: Application): AndroidViewModel(application), ManagerActions {
    private val mutable = MutableStateFlow(ManagerState())
    private var backend: Backend? = null
    private var preparedVpn: PreparedVpnRestore? = null

    private fun installAgent(update: Boolean) {
        // Install needs an SSH session with the agent missing. Update needs a connected standalone
        // backend.
        require(state.value.connection == "ssh" && state.value.agentMissing || backend?.kind == "standalone" && update && state.value.connection == "connected") { "Сначала подключитесь к самостоятельному Xray по SSH" }
        // Updating is refused while any job is queued or running.
        if (update) { loadJobs(); require(state.value.jobs.none{it.optString("status") in setOf("queued","running")}) { "Дождитесь завершения серверных заданий перед обновлением службы" } }
        val profile = checkNotNull(state.value.selected) { "Профиль не выбран" }
        val local = File(getApplication<Application>().cacheDir, "server-bundle.zip")
        try {
            getApplication<Application>().assets.open("server.zip").use { input -> local.outputStream().use { output -> input.copyTo(output) } }
            val temporary = ssh().command("umask 077; mktemp -d /tmp/xray-manager.XXXXXXXX").trim()
            // The path is checked against the mktemp pattern before it is placed in shell
            // commands, so unexpected output is never executed. umask 077 keeps the folder private
            // to the SSH user.
            require(temporary.matches(Regex("/tmp/xray-manager\\.[A-Za-z0-9]{8,20}"))) { "Сервер вернул некорректную временную папку" }
            ssh().upload(local, "$temporary/server.zip")
            val remoteDirectory = SshTransport.quote(temporary)
            ssh().command("python3 -m zipfile -e $remoteDirectory/server.zip $remoteDirectory", timeout = 60)
            ssh().privileged("sh $remoteDirectory/server/install.sh", timeout = 120)
            // Reconnect so the backend and state reflect the newly installed service.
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
     * The snapshot bytes are zeroed before the reference is dropped.
     */
    private fun clearVpnPreview() { preparedVpn?.snapshot?.bytes?.fill(0); preparedVpn = null; mutable.update { it.copy(vpnRestorePreview = null) } }
    private fun prepareVpn(candidate: VpnSnapshot) {
        val profile = checkNotNull(state.value.selected) { "Выберите получателя" }
        val backup = PanelBackupInspector.inspect(getApplication<Application>(), candidate)
        VpnBackupCodec.assertCompatible(backup, api().kind)
        val preview = api().previewVpnRestore(backup)
        // The summary is copied through toString, so adding fields leaves the preview untouched. A
        // missing summary becomes an empty object.
        preparedVpn = PreparedVpnRestore(profile, backup, preview); val summary = JSONObject(preview.optJSONObject("summary")?.toString() ?: "{}"); mutable.update { it.copy(vpnRestorePreview = summary.put("sourceLabel", backup.info.optString("sourceLabel", "Резервная копия")).put("targetName", profile.name).put("targetHost", profile.host).put("targetClients", state.value.clients.size).put("targetInbounds", state.value.inbounds.size).put("sha256", backup.fingerprint()).put("size", backup.bytes.size)) } }

    private fun exportVpnFile(data: JSONObject) {
        val profile = checkNotNull(state.value.selected) { "Подключитесь к серверу" }
        // This rejects the export if the selected server changed after the file was chosen.
        require(data.getString("targetId") == profile.id) { "Сервер изменился после выбора файла. Повторите экспорт." }
        val password = data.getString("password"); require(password.length >= 12) { "Пароль копии должен быть не короче 12 символов" }
        // A blank backupId becomes null.
        val snapshot = api().exportVpnBackup(data.optString("backupId").ifBlank { null })
        val normalized = PanelBackupInspector.inspect(getApplication<Application>(), snapshot)
        val enriched = JSONObject(normalized.info.toString()).put("sourceLabel", "${profile.name} (${profile.host})")
        val withSource = normalized.copy(info = enriched)
        val secret = password.toCharArray(); val encrypted = VpnBackupCodec.encrypt(withSource, secret)
        // "wt" truncates an existing file. A null stream is reported as a failure.
        getApplication<Application>().contentResolver.openOutputStream(Uri.parse(data.getString("uri")), "wt")?.use { it.write(encrypted); it.flush() } ?: error("Не удалось записать выбранный файл")
        encrypted.fill(0)
        success("Защищённая копия VPN сохранена. Её можно восстановить на другом устройстве или сервере с тем же способом управления.")
    }

}
