package dev.xray.manager

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/** View-model - сетевые действия. */
class ManagerViewModel(application: Application) : AndroidViewModel(application), ManagerActions {
    private val mutable = MutableStateFlow(ManagerState())
    override val state = mutable.asStateFlow()

    fun loadStatus() {
        val payload = api().call("GET", "status") as JSONObject
        update { it.copy(status = payload) }
    }

    fun loadInbounds() {
        val list = arrayObjects(api().call("GET", "inbounds"))
        update { it.copy(inbounds = list) }
    }

    fun loadClients() {
        val list = arrayObjects(api().call("GET", "clients"))
        update { it.copy(clients = list) }
    }

    fun loadHistory(period: String) {
        // An unknown period throws here, before any state changes.
        val range = historyRanges.first { it.id == period }
        // Re-selecting the current period keeps its rows; switching clears rows and any old error
        // so stale data is not shown under the new period.
        update { current ->
            if (current.historyPeriod == period) current
            else current.copy(historyPeriod = period, history = emptyList(), error = null)
        }
        val payload = try {
            arrayObjects(api().call("GET", "history?period=${encode(period)}"))
        } catch (e: Exception) {
            // On failure the previous rows stay, which are empty after a switch.
            update { current -> current.copy(error = safeMessage(e)) }; return
        }
        // Epoch seconds, stored as `now` together with the window it produced.
        val newest = System.currentTimeMillis() / 1000
        update { it.copy(history = historyWindow(payload, range, newest), error = null, now = newest) }
    }
    private fun loadLogs() {
        val payload = api().call("GET", "logs") as JSONObject
        // A missing "lines" array yields empty logs.
        val array = payload.optJSONArray("lines") ?: JSONArray()
        update { it.copy(logs = (0 until array.length()).joinToString("\n") { i -> array.optString(i) }) }
    }
    private fun loadConfig() {
        val payload = api().call("GET", "config") as JSONObject
        update { it.copy(config = payload.getJSONObject("config").toString(2), configRevision = payload.getString("revision")) }
    }
    private fun loadSettings() {
        val payload = api().call("GET", "settings"); update { it.copy(settings = pretty(payload)) }
    }
    private fun loadVersions() {
        // Cleared first so a failed fetch leaves no stale list.
        update { it.copy(availableVersions = emptyList()) }
        loadStatus()
        val payload = api().call("GET", "versions") as JSONObject
        val array = payload.optJSONArray("versions") ?: JSONArray()
        // Keep only release-style tags that parse, one per version, newest first.
        update {
            it.copy(
                availableVersions = (0 until array.length()).map { i -> array.getString(i) }.filter { tag ->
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

    private fun createJob(data: JSONObject) {
        val job = api().call("POST", "jobs", data) as JSONObject
        // The returned job goes first and replaces any entry with the same id.
        update { current -> current.copy(jobs = listOf(job) + current.jobs.filter { it.optString("id") != job.optString("id") }) }
        success(
            if (job.optString("status") == "completed") "Операция выполнена"
            else "Задание запущено на сервере. Результат доступен в журнале заданий."
        )
    }

    /**
     * Only history and jobs failures are swallowed; a failure in status, inbounds or clients
     * aborts the rest.
     */
    private fun refreshAll() {
        loadStatus()
        // A missing readOnly flag reads as false, so lists load.
        if (!state.value.capabilities.optBoolean("readOnly")) { loadInbounds(); loadClients() }
        runCatching { loadHistory(state.value.historyPeriod) }
        runCatching { loadJobs() }
    }

    private inline fun update(transform: (ManagerState) -> ManagerState) {
        mutable.update(transform)
    }

}
