package dev.xray.manager

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ManagerViewModel(application: Application) : AndroidViewModel(application), ManagerActions {
    private val mutable = MutableStateFlow(ManagerState())
    val state: StateFlow<ManagerState> = mutable
    private val mutex = Mutex()
    private var transport: SshTransport? = null

    private fun runOperation(operation: () -> Unit) {
        viewModelScope.launch {
            mutex.withLock {
                // Operations run one at a time under the mutex, and each also waits here until no
                // other work has the state marked busy.
                mutable.first { !it.busy }
                mutable.update { it.copy(busy = true, error = null) }
                try {
                    withContext(Dispatchers.IO) { operation() }
                } catch (required: HostKeyRequired) {
                    // A host key prompt is not an error; a "backupSource" prompt keeps the current
                    // connection status, any other marks it disconnected.
                    mutable.update {
                        it.copy(
                            hostKeyPrompt = required.prompt,
                            connection = if (required.prompt.purpose == "backupSource") it.connection else "disconnected",
                        )
                    }
                } catch (error: Exception) {
                    val message = error.safeMessage()
                    // The connection status is kept only while the transport still reports
                    // connected.
                    mutable.update {
                        it.copy(
                            connection = if (transport?.connected == true) it.connection else "disconnected",
                            error = message,
                            panelAuthenticationFailed = error is PanelLoginFailure,
                        )
                    }
                } finally {
                    // Busy is cleared even after a failure so queued operations can continue.
                    mutable.update { it.copy(busy = false) }
                }
            }
        }
    }

    // Hides profile secrets from the message before it is shown.
    private fun Exception.safeMessage(): String {
        val raw = message ?: "Не удалось выполнить операцию"
        // Secrets of every profile are masked; values of three characters or fewer stay, so common
        // short substrings are not replaced.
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
                // The checks run on the masked text; unmatched messages are cut to 1,600
                // characters.
                when {
                    it.contains("Exhausted available authentication", ignoreCase = true) ->
                        "SSH отклонил вход. Проверьте пользователя, пароль, ключ и парольную фразу."
                    it.contains("sudo", ignoreCase = true) ->
                        "Для операции нужны root или настроенные права sudo без пароля. Права на сервере не изменены."
                    else -> it.take(1_600)
                }
            }
    }
}
