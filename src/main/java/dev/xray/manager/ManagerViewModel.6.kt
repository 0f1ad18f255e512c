package dev.xray.manager

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class ManagerViewModel(application: Application) : AndroidViewModel(application), ManagerActions {
  private val mutable = MutableStateFlow(ManagerState())
  private var transport: SshTransport? = null
  private var backend: Backend? = null
  private var vault: SecureVault? = null
  private var sourceRequest: SourceRequest? = null

  private fun fetchSource(request: SourceRequest, otp: String?) {
    // Fails the transfer if the target is no longer selected or connected, so a copy never lands
    // on a changed destination.
    if (state.value.selected != request.target || state.value.connection != "connected")
      throw IllegalArgumentException(
        "Получатель изменился. Начните перенос заново."
      )

    // The profile must still equal the stored one; an edit made after the request was created
    // aborts the fetch.
    if (state.value.profiles.find { it.id == request.profile.id } != request.profile)
      throw IllegalArgumentException(
        "Данные источника изменились. Выберите его заново."
      )
    SshTransport(vault() as HostTrust).use { connection ->
      try {
        connection.connect(request.profile)
      } catch (error: HostKeyRequired) {
        // Re-raised with source "backupSource" so the host-key prompt is attributed to the source
        // connection, not the target.
        throw HostKeyRequired(error.prompt.copy(source = "backupSource"))
      }

      val profile = request.profile
      val retrieved =
        request.configPath?.let { path ->
          require(
            path.startsWith('/') && path.length < 4096 && '\u0000' !in path
          ) {
            "Укажите абсолютный путь к JSON-файлу Xray на источнике"
          }
          // Reads at most 4194304 bytes (4 MiB); the quoted path follows "--", so the shell and
          // head treat it only as a file name.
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
            val xui =
              connection.command(
                  "if command -v x-ui >/dev/null 2>&1 || [ -d /usr/local/x-ui ] || [ -d /opt/3x-ui ]; then printf panel; elif command -v docker >/dev/null 2>&1 && docker ps --format '{{.Image}} {{.Names}}' 2>/dev/null | grep -Eq '(3x-ui|x-ui)'; then printf panel; else printf standalone; fi"
                )
                .trim() == "panel"
            val backend =
              if (profile.mode == "panel" || (profile.mode == "auto" && (xui || profile.panelToken.isNotBlank() || profile.panelUsername.isNotBlank()))) {
                val discovered = discoverPanel(profile, connection, false)
                val endpoint = panelEndpoint(discovered, connection)
                val panel = PanelBackend(endpoint, discovered, getApplication(), vault() as SecretProtector)
                try {
                  panel.login(otp)
                } catch (error: ApiFailure) {
                  // Without a stored token, rejected credentials ask for the source's 2FA code.
                  if (!profile.panelToken.isNotBlank() && error.status in setOf(400, 401, 403))
                    mutable.update { state ->
                      state.copy(
                        error =
                          "Не удалось войти в панель источника. Проверьте пароль и при необходимости введите её код 2FA.",
                        otpRequired = true,
                      )
                    }
                  else throw error
                  // Ends the fetch without throwing; sourceRequest stays set, so a retry with the
                  // 2FA code can reuse it.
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

      // Checked again because the selection can change while the remote reads run.
      require(state.value.selected == request.target) { "Получатель изменился" }
      val snapshot = retrieved.copy(info =
        JSONObject(retrieved.info.toString()).put(
          "sourceLabel",
          "${profile.name} (${profile.host})${request.configPath?.let { " · $it" }.orEmpty()}",
        )
      )
      prepareVpn(snapshot)
      sourceRequest = null
      success(
        "Копия получена с источника. Проверьте состав и получателя перед восстановлением."
      )
    }
  }

  /**
   * Accepts the config either as an object or as a string holding JSON.
   */
  private fun jsonConfig(value: JSONObject): JSONObject =
    when (val raw = value["config"]) {
      is JSONObject -> raw
      is String -> JSONObject(raw)
      else -> throw IllegalArgumentException("Конфигурация должна быть объектом JSON")
    }

  /**
   * Any non-array value yields an empty list.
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
   * URLEncoder uses form encoding, turning spaces into "+"; "a b" becomes "a%20b", while a literal
   * "+" is already "%2B".
   */
  private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

  private fun success(message: String) = mutable.update { it.copy(message = message) }
}
