/*
 * UI tests that press the app's pages by their visible text and then read the server side through
 * TestServers' HTTP APIs. Most tests pass their body to eachBackend, which runs it once on the
 * standalone agent profile and once on the panel profile; the body learns which one from
 * app.state.backend. The helpers below then branch on "panel" versus anything else. Each step that
 * starts a manager action is wrapped in completes or attempt, which waits for that action's
 * completion before the next step reads state. Every lookup goes through node, which first lets
 * pending notices time out and scrolls the match into view.
 */
package dev.xray.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// Routing, backups and transfer, and tools, driven on MainActivity's native pages as a user does,
// each checked by what the agent or panel stand-in holds afterwards, read through its own API.
@RunWith(AndroidJUnit4::class)
class ServerToolsTest {
    /**
     * The shared rule gives the tests the compose tree, the activity, the manager, its state and
     * the waiting helpers used below.
     */
    @get:Rule
    val app = AppRule()

    @Test
    fun outboundAndRuleAppliedReachServerConfig() = eachBackend { backend ->
        val tag = "exit-" + unique()
        open("Маршрутизация и DNS")
        completes("config") { click("Загрузить") }
        click("Выходы")
        click("Добавить исходящее подключение")
        type("Tag / название выхода", tag)
        // The choice shown as BLOCK is expected to reach the server as protocol "blackhole", which
        // is checked below.
        choose("Протокол выхода", "BLOCK · блокировать")
        confirm("Сохранить")
        click("Правила")
        click("Добавить правило")
        choose("Отправлять через выход", tag)
        type("Домены", "domain:$tag.example")
        confirm("Сохранить")
        click("Применить")
        // The page button only opens a dialog with the same text; confirm clicks the dialog's
        // button, and the test waits for applyConfig.
        completes("applyConfig") { confirm("Применить") }
        val config = serverConfig(backend)
        // serverConfig reads the panel's xraySetting or the agent's config, so one assertion
        // covers both backends.
        assertEquals("blackhole", config.objects("outbounds").single { it.optString("tag") == tag }.getString("protocol"))
        val rule = config.getJSONObject("routing").objects("rules").single { it.optString("outboundTag") == tag }
        assertEquals("domain:$tag.example", rule.getJSONArray("domain").getString(0))
    }

    // The panel only checks that the sections are arrays, so only the agent refuses a repeated tag.
    @Test
    fun configWithRepeatedOutboundTagIsRefusedByValidation() {
        start()
        app.connect(TestServers.standaloneProfile())
        open("Маршрутизация и DNS")
        completes("config") { click("Загрузить") }
        click("Выходы")
        click("Добавить исходящее подключение")
        // "direct" is used because validation is expected to find it already in the loaded config,
        // which gives it a repeated tag.
        type("Tag / название выхода", "direct")
        confirm("Сохранить")
        // attempt rather than completes, because an error is expected here; orEmpty turns a
        // missing error into a failed assertion whose message shows "null".
        val error = attempt("validateConfig") { click("Проверить") }
        assertTrue("$error", error.orEmpty().contains("свой тег"))
    }

    @Test
    fun backupIsCreatedExportedImportedAndRestored() = eachBackend { backend ->
        // A document of the phone's storage, as the system picker hands it over, kept in a file.
        val file = File.createTempFile("vpn", ".xraybackup")
        // The shadow resolver serves this content URI from the temp file, with a new stream on
        // each open, so export writes and import reads the same bytes.
        val uri = Uri.parse("content://dev.xray.manager.test/" + file.name)
        shadowOf(app.activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        val password = "пароль-копии-" + unique()
        open("Копии и перенос VPN")
        app.settle()
        // Ids are recorded before creating, so the new backup is the single id not seen before,
        // whatever copies already exist.
        val earlier = app.state.backups.map { it.optString("id") }
        completes("backup") { click("Создать") }
        val created = app.state.backups.single { it.optString("id") !in earlier }.getString("id")
        node(hasText(created, substring = true)).assertExists()
        // A change made after the copy, which restoring it must undo.
        val port = TestServers.freePort()
        // The inbound is added through dispatch rather than the page; its free port marks the
        // change that the restore must later remove.
        completes("saveInbound") { app.manager.dispatch("saveInbound", inbound(port).toString()) }
        assertTrue(port in serverPorts(backend))

        click("Экспорт")
        type("Пароль файла", password)
        type("Повторите пароль", password)
        confirm("Сохранить")
        // Export starts ACTION_CREATE_DOCUMENT; answer returns the URI, and completes waits until
        // exportVpnFile has written the file.
        completes("exportVpnFile") { answer(Intent.ACTION_CREATE_DOCUMENT, uri) }
        // Encrypted: raw archives and databases would open with any password.
        assertThrows(IllegalArgumentException::class.java) { VpnBackupCodec.decode(file.readBytes(), "другой-пароль-копии".toCharArray()) }

        click("Импортировать из файла")
        click("Выбрать файл")
        answer(Intent.ACTION_OPEN_DOCUMENT, uri)
        type("Пароль файла", password)
        completes("inspectVpnFile") { click("Проверить файл") }
        node(hasText("Копия проверена")).assertExists()
        click("Восстановить")
        // Once the safety copy and the restore complete, the port added after the backup must be
        // gone from the server.
        completes("applyVpnRestore") { confirm("Создать страховочную копию и восстановить") }
        assertFalse(port in serverPorts(backend))
    }

    // Two profiles of the same server under other names; the panel source asks for its 2FA code.
    @Test
    fun fetchFromAnotherSavedServerPreviewsItsVpn() = eachBackend { backend ->
        val source = if (backend == "panel") TestServers.panelProfile("Источник-панель") else TestServers.standaloneProfile("Источник-агент")
        // Saving is awaited by polling the profile list, because the source must be offered in the
        // chooser below.
        app.manager.saveProfile(source)
        app.waitFor { app.state.profiles.any { it.id == source.id } }
        // One inbound is added so that the preview has at least one to count.
        completes("saveInbound") { app.manager.dispatch("saveInbound", inbound(TestServers.freePort()).toString()) }
        open("Копии и перенос VPN")
        app.settle()
        click("Открыть с выбранного сервера")
        choose("Сервер-источник", "${source.name} · ${source.host}")
        if (backend == "panel") {
            // 2FA is turned on only for this fetch; finally turns it off, so the later backend run
            // and other tests are not asked for a code.
            TestServers.panelTwoFactor(true)
            try {
                // The fetch stops to ask for a code, so its outcome is not asserted; the state
                // flag is checked instead.
                attempt("fetchSourceVpn") { click("Подключиться") }
                assertTrue(app.state.sourceOtpRequired)
                type("Одноразовый код", TestServers.totp())
                completes("sourceOtp") { confirm("Подтвердить") }
            } finally {
                TestServers.panelTwoFactor(false)
            }
        } else {
            completes("fetchSourceVpn") { click("Подключиться") }
        }
        // The source is the same server, so the preview's inbound count must equal the server's
        // own list.
        assertEquals(serverPorts(backend).size, app.state.vpnPreview!!.getInt("inbounds"))
        node(hasText("${source.name} (${source.host})", substring = true)).assertExists()
    }

    @Test
    fun versionInstallGeoUpdateAndServiceStopAndStartChangeServerState() = eachBackend { backend ->
        val geo = if (backend == "panel") File(TestServers.folder, "bin") else File("/var/lib/xray-manager/geo")
        geoFiles.forEach { File(geo, it).delete() }
        val installed = serverXray(backend).optString("version")
        // Picks whichever release is not installed, so the version always changes: "v25.3.6"
        // installed gives "v25.1.30", and none installed gives "v25.3.6". Both match the release
        // mirror TestServers creates.
        val version = listOf("v25.3.6", "v25.1.30").first { it != installed }
        open("Инструменты")
        completes("versions") { click("Проверить обновления") }
        choose("Версия для установки", version)
        // The panel always reports an installed Xray; the fresh agent has none.
        click(if (installed.isEmpty()) "Установить $version" else "Обновить до $version")
        // The action name follows the button chosen above: installXray on a server without Xray,
        // update otherwise.
        completes(if (installed.isEmpty()) "installXray" else "update") { confirm("Выполнить") }
        assertEquals(version, serverXray(backend).optString("version"))

        // The check reloads the status, whose running Xray the geo button waits for.
        completes("versions") { click("Проверить обновления") }
        click("Обновить геобазы")
        completes("geoUpdate") { confirm("Выполнить") }
        geoFiles.forEach { assertTrue(it, File(geo, it).isFile) }

        // Stop and start both complete as action "service"; running reads the panel's state string
        // or the agent's boolean.
        click("Остановить")
        completes("service") { confirm("Выполнить") }
        assertFalse(running(backend))
        node(hasText("Остановлена")).assertExists()
        click("Запустить")
        completes("service") { confirm("Выполнить") }
        assertTrue(running(backend))
        node(hasText("Работает")).assertExists()
    }

    @Test
    fun subscriptionSettingSavedIsReadBack() = eachBackend { backend ->
        val title = "Подписка " + unique()
        open("Инструменты")
        completes("subscriptions") { click("Настройки подписок") }
        choose("Раздел настроек", "Основные")
        type("Название подписки", title)
        click("Сохранить изменения")
        completes("saveSubscriptions") { confirm("Сохранить") }
        // The panel keeps the title among its settings, read with a POST to setting/all; the agent
        // exposes a subscriptions route.
        val held = if (backend == "panel") panel("setting/all") as JSONObject else agent("subscriptions") as JSONObject
        assertEquals(title, held.getString("subTitle"))
        if (backend == "panel") {
            // The panel starts over in the same process and logs its start again.
            val starts = { File(TestServers.folder, "xray.log").readLines().count { it.contains("слушает") } }
            val before = starts()
            // Both clicks run inside the trigger: the page button opens the dialog, and its
            // confirm starts the restart.
            completes("restartSubscriptions") { click("Перезапустить 3x-UI"); confirm("Перезапустить") }
            app.waitFor { starts() > before }
            // After the restart the app is expected to be disconnected.
            assertEquals("disconnected", app.state.connection)
        }
    }

    @Test
    fun serverSettingsSavedAndLogsAndJobsShownAsServerHolds() = eachBackend { backend ->
        fun load(section: String, action: String) = completes(action) { node(hasText("Загрузить") and hasAnySibling(hasText(section))).performClick() }
        // The panel's other settings tell the app where it listens; the subscription title tells nothing.
        val key = if (backend == "panel") "subTitle" else "publicHost"
        val value = "host-" + unique() + ".example"
        open("Инструменты")
        load("Настройки сервера", "settings")
        val held = if (backend == "panel") panel("setting/all") as JSONObject else agent("settings") as JSONObject
        // Every key the server holds must be shown with the same value, compared as strings; keys
        // present only in the shown copy are ignored.
        val shown = JSONObject(app.state.settings)
        held.keys().forEach { assertEquals(it, held.get(it).toString(), shown.get(it).toString()) }
        // put changes shown and returns it, so the whole settings JSON with the one new value is
        // typed into the field.
        type("Параметры JSON", shown.put(key, value).toString())
        click("Сохранить настройки")
        completes("saveSettings") { confirm("Выполнить") }
        assertEquals(value, ((if (backend == "panel") panel("setting/all") else agent("settings")) as JSONObject).getString(key))

        load("Журнал Xray", "logs")
        // The last line of the server's xray.log must appear somewhere on the page, matched as a
        // substring.
        node(hasText(File(if (backend == "panel") TestServers.folder.path else "/var/lib/xray-manager", "xray.log").readLines().last(), substring = true)).assertExists()
        // The panel's jobs are kept on the phone; only the agent holds them on the server.
        if (backend == "standalone") {
            // A job is created directly through the agent API, so the list has a known entry whose
            // shown line is its type followed by its formatted creation time.
            val job = TestServers.agentApi("POST", "jobs", JSONObject().put("type", "backup")) as JSONObject
            load("Операции сервера", "jobs")
            node(hasText("backup · " + timestamp(job.number("createdAt")))).assertExists()
        }
    }

    @Test
    fun certificatesAreListedAndRenewedWhereTheServerCan() = eachBackend { backend ->
        val name = "cert-" + unique()
        val (certificate, key) = File(TestServers.folder, "$name.crt") to File(TestServers.folder, "$name.key")
        // openssl writes a self-signed P-256 certificate with an unencrypted key, CN set to the
        // unique name, valid for one day; exit code 0 is required.
        val made = ProcessBuilder(
            "openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-days", "1",
            "-subj", "/CN=$name", "-keyout", "$key", "-out", "$certificate",
        ).start().waitFor()
        assertEquals(0, made)
        val files = JSONObject().put("certificateFile", "$certificate").put("keyFile", "$key")
        val tls = JSONObject().put("network", "tcp").put("security", "tls").put("tlsSettings", JSONObject().put("certificates", JSONArray().put(files)))
        // The inbound's TLS settings point at these files, which gives the server a certificate to
        // list.
        completes("saveInbound") { app.manager.dispatch("saveInbound", inbound(TestServers.freePort()).put("streamSettings", tls).toString()) }
        open("Инструменты")
        completes("certificates") { click("TLS-сертификаты") }
        node(hasText("$certificate")).assertExists()
        val renew = node(hasText("Продлить") and hasClickAction())
        // The panel shows the certificate but keeps renewal disabled; only the agent shows its
        // subject and renews it.
        if (backend == "panel") renew.assertIsNotEnabled() else {
            node(hasText("CN = $name")).assertExists()
            renew.performClick()
            completes("renewCertificates") { confirm("Продлить") }
            val held = (agent("certificates") as JSONObject).objects("certificates").single { it.getString("certificateFile") == "$certificate" }
            // The certificate was made for one day, so an expiry beyond now plus 80 days
            // (6,912,000 s) shows the renewal replaced it.
            assertTrue(held.getLong("expiresAt") > System.currentTimeMillis() / 1000 + 80 * 86_400)
        }
    }

    // An agent installed before subscription settings existed, updated from the app's server.zip.
    @Test
    fun olderAgentIsUpdatedAndThenCountsTraffic() {
        start()
        val older = File(TestServers.folder, "older-agent").apply { mkdirs() }
        File("stubs/agent/install.sh").copyTo(File(older, "install.sh"), true)
        // The agent's code is installed with its subscriptionSettings capability switched to
        // False, so the app must offer the update.
        File(older, "agent.py").writeText(File("stubs/agent/agent.py").readText().replace("\"subscriptionSettings\": True", "\"subscriptionSettings\": False"))
        val installed = ProcessBuilder("sh", "$older/install.sh").apply { environment()["XRAY_MANAGER_PORT"] = "${TestServers.agentPort}" }.start().waitFor()
        assertEquals(0, installed)
        app.connect(TestServers.standaloneProfile())
        open("Инструменты")
        completes("subscriptions") { click("Настройки подписок") }
        click("Обновить службу с настройками HappXray")
        completes("updateAgent") { confirm("Обновить") }
        // After the update the agent reports the capability, so the app's own agent is now
        // running.
        assertTrue((agent("capabilities") as JSONObject).getBoolean("subscriptionSettings"))

        click("Инструменты")
        // Stats are absent before enabling and expected afterwards, together with an inbound
        // tagged "api".
        assertFalse(serverConfig("standalone").has("stats"))
        click("Включить учёт трафика")
        completes("enableStats") { confirm("Выполнить") }
        val config = serverConfig("standalone")
        assertTrue(config.has("stats") && config.objects("inbounds").any { it.optString("tag") == "api" })
    }

    @Test
    fun advancedRequestFromTheCatalogueReturnsServerAnswer() = eachBackend { backend ->
        val (method, route) = if (backend == "panel") "POST" to "setting/all" else "GET" to "settings"
        open("Инструменты")
        click("API и расширенные запросы")
        completes("apiSchema") { click("Открыть каталог") }
        type("Поиск по пути или методу", route)
        // The catalogue entry must carry both the method and the route text and be clickable.
        node(hasText(method) and hasText(route) and hasClickAction()).performClick()
        confirm("Применить")
        completes("advanced") { click("Выполнить запрос") }
        val answer = JSONObject(app.state.advancedResult)
        val held = (if (backend == "panel") panel(route) else agent(route)) as JSONObject
        // Each key the server returns must appear in the app's result with the same string value.
        held.keys().forEach { key -> assertEquals(key, held.get(key).toString(), answer.get(key).toString()) }
        node(hasText(app.state.advancedResult)).assertExists()
    }

    // Connects to the agent, freshly installed, and then to the panel, running the body on each.
    private fun eachBackend(body: (String) -> Unit) {
        // The agent is installed fresh once; the standalone profile then runs first, followed by
        // the panel.
        start()
        listOf(TestServers.standaloneProfile(), TestServers.panelProfile()).forEach { profile ->
            click("Серверы")
            // Until a new connection starts, the state still shows the old one as connected.
            if (app.state.connection != "disconnected") {
                // Waits for disconnected and not busy, so connect starts from an idle state.
                app.manager.disconnect()
                app.waitFor { app.state.connection == "disconnected" && !app.state.busy }
            }
            app.connect(profile)
            // The body receives the backend that the state reports after connecting, not the
            // profile's mode.
            body(app.state.backend)
        }
    }

    private fun start() {
        TestServers.installAgent()
        app.nativeTools()
    }

    private fun open(page: String) {
        click("Ещё")
        // The page is matched only inside the popup that "Ещё" opens, so a same-named element
        // elsewhere is not clicked.
        app.compose.onNode(hasText(page) and hasAnyAncestor(isPopup())).performClick()
    }

    /** Runs [trigger] and waits until [action] completes or fails; returns the error it left. */
    private fun attempt(action: String, trigger: () -> Unit): String? {
        // The sequence is taken before the trigger, so only a completion that happens afterwards
        // ends the wait. The wait also ends on any error once the app is idle. The result is null
        // on success.
        val before = app.state.completionSequence
        trigger()
        app.waitFor {
            !app.state.busy && (app.state.error != null || app.state.completionSequence > before && app.state.completedAction == action)
        }
        return app.state.error
    }

    /**
     * Fails the test with the action's error text when the action did not complete cleanly.
     */
    private fun completes(action: String, trigger: () -> Unit) = assertNull(attempt(action, trigger))

    // Brings the node into view: lazy lists compose only what they show, columns scroll to it.
    // The time a short notice stays on screen passes first, so its snackbar no longer covers the page.
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Advances the test clock by 5,000 ms. If nothing matches, the first scrollable container
        // is scrolled to the matcher. performScrollTo then runs, and its failure is ignored for
        // nodes outside any scrollable parent.
        app.compose.mainClock.advanceTimeBy(5_000)
        if (app.compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            app.compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
        }
        return app.compose.onNode(matcher).also { found -> runCatching { found.performScrollTo() } }
    }

    private fun click(text: String) = node(hasText(text) and hasClickAction()).performClick()

    private fun type(label: String, value: String) = node(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    private fun choose(label: String, option: String) {
        // The field is opened by its label, and the option is taken only from the popup it opens.
        node(hasText(label)).performClick()
        app.compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }

    /**
     * Only a button inside a dialog matches, so a page button with the same text, such as
     * "Применить", is not pressed again.
     */
    private fun confirm(text: String) = app.compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    // Answers the system file picker that the page started, as the user picking [uri] would.
    private fun answer(action: String, uri: Uri) {
        val activity = shadowOf(app.activity)
        // Waits until the page has started a picker, then drains started requests until one has
        // the wanted action; first throws if the queue runs out first.
        app.waitFor { activity.peekNextStartedActivityForResult() != null }
        val request = generateSequence { activity.nextStartedActivityForResult }.first { it.intent.action == action }
        // Returns RESULT_OK with the URI as data, as the system picker would after a choice.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    // What the stand-ins hold, read through their own APIs rather than the app's.
    private fun serverConfig(backend: String): JSONObject =
        if (backend == "panel") JSONObject(panel("xray/") as String).getJSONObject("xraySetting") else (agent("config") as JSONObject).getJSONObject("config")

    /**
     * The panel's status is read with GET; both answers hold an "xray" object.
     */
    private fun serverXray(backend: String): JSONObject =
        ((if (backend == "panel") panel("server/status", "GET") else agent("status")) as JSONObject).getJSONObject("xray")

    private fun running(backend: String): Boolean = serverXray(backend).let {
        if (backend == "panel") it.getString("state") == "running" else it.getBoolean("running")
    }

    /**
     * Turns either server's inbound list into the ports it holds.
     */
    private fun serverPorts(backend: String): List<Int> =
        ((if (backend == "panel") panel("inbounds/list", "GET") else agent("inbounds")) as JSONArray).let { list -> List(list.length()) { list.getJSONObject(it).getInt("port") } }

    /**
     * The null assertion throws when the envelope carries no data, so callers always receive a
     * value.
     */
    private fun agent(route: String): Any = TestServers.agentApi("GET", route)!!

    private fun panel(route: String, method: String = "POST"): Any = TestServers.panelApi(method, route)!!

    /**
     * A minimal VLESS inbound on TCP with no clients, tagged by its port.
     */
    private fun inbound(port: Int) = JSONObject().put("tag", "copy-$port").put("protocol", "vless").put("port", port).put("listen", "")
        .put("settings", JSONObject().put("clients", JSONArray()).put("decryption", "none")).put("streamSettings", JSONObject().put("network", "tcp"))


    /**
     * Eight hex characters from a random UUID, enough to keep names from clashing within a run.
     */
    private fun unique() = UUID.randomUUID().toString().take(8)
}
