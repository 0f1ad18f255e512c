/*
 * Runs each page scenario twice, with panel false against the agent and with panel true against
 * the panel. That flag decides which API, which database and which response shape every helper
 * uses. A scenario seeds the server through server and sql, connects and opens a tab with open,
 * and drives the page. It then reads back through inboundsHeld and clientsHeld, which turn panel
 * answers into the agent's shape so the same assertions hold for both. After a panel test, the
 * inbounds carrying this test's tag are deleted.
 */
package dev.xray.manager

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// The dashboard, inbounds and clients pages through MainActivity, each against the agent and the
// panel: a page shows what the server holds and each action changes the server, read back over the
// stand-ins' own APIs, or their databases for the traffic and old history samples no API writes.
@RunWith(AndroidJUnit4::class)
class ServerPagesTest {
    /**
     * AppRule launches MainActivity with the keystore stub and a fresh view-model factory.
     */
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose
    /**
     * start sets this before any helper runs; every call to server, sql, inboundsHeld and
     * clientsHeld reads it.
     */
    private var panel = false
    // Unique names and ports, since the panel's database outlives each test.
    private val tag = "in-" + UUID.randomUUID().toString().take(8)
    /**
     * Ports up to port + 3 are used, so at most 60 003, which stays inside the valid range.
     */
    private val port = (20_000..60_000).random()

    /**
     * Each scenario is run once per backend.
     */
    @Test fun dashboardShowsStatusAndReloadsHistoryOnAgent() = dashboard(false)
    @Test fun dashboardShowsStatusAndReloadsHistoryOnPanel() = dashboard(true)
    @Test fun inboundsAreAddedEditedCopiedDisabledAndDeletedOnAgent() = inbounds(false)
    @Test fun inboundsAreAddedEditedCopiedDisabledAndDeletedOnPanel() = inbounds(true)
    @Test fun clientsAreAddedEditedResetSharedDisabledAndDeletedOnAgent() = clients(false)
    @Test fun clientsAreAddedEditedResetSharedDisabledAndDeletedOnPanel() = clients(true)

    @After
    fun removePanelInbounds() {
        // Only the panel keeps data between tests. The prefix match removes tag, tag-new and
        // tag-copy alike, each deleted by the panel's id.
        if (panel) inboundsHeld().filterKeys { it.startsWith(tag) }.values.forEach { server("POST", "inbounds/del/" + it.getString("id")) }
    }

    private fun dashboard(onPanel: Boolean) {
        start(onPanel)
        // Starts Xray on the panel, or starts an install job on the agent, so that a version can
        // be shown.
        if (panel) server("POST", "server/restartXrayService")
        else server("POST", "jobs", JSONObject().put("type", "install").put("version", "v25.3.6"))
        // A sample three hours old: inside the day's history, outside the hour's.
        val old = System.currentTimeMillis() / 1000 - 3 * 3600
        // Written only on the agent; the row gets time old and 42.5, which is read back below as
        // cpuPercent.
        if (!panel) sql("INSERT OR REPLACE INTO history VALUES(?, ?, ?, ?, ?, ?, ?)", old, 42.5, 50, 0, 10, 1000, 2000)
        open("Обзор")
        // The version the page shows is compared with the one the server's own status reports.
        val xray = (server("GET", if (panel) "server/status" else "status") as JSONObject).getJSONObject("xray")
        compose.onNodeWithText(xray.getString("version")).assertExists()
        compose.onNodeWithText("Xray работает").assertExists()
        // Polling reloads history only while the page is shown.
        assertTrue(app.manager.watchingHistory)

        // Xray is stopped through the API behind the app's back; the refresh button must then show
        // it as stopped.
        server("POST", if (panel) "server/stopXrayService" else "service", JSONObject().put("action", "stop"))
        compose.onNodeWithText("Обновить").performClick()
        settle()
        compose.onNodeWithText("Xray остановлен").assertExists()
        // Restarted because the panel outlives this test.
        if (panel) server("POST", "server/restartXrayService")

        // The page opens on the one-hour period.
        assertEquals("1h", app.state.historyPeriod)
        // The sample's time rounded down to a 900-second step: an old of 1 000 000 gives 999 900.
        val bucket = old - old % 900
        // The hour's history has samples, but none at the three-hour-old step.
        assertTrue(app.state.history.isNotEmpty() && app.state.history.none { it.getLong("timestamp") == bucket })
        // The day's samples as the server itself returns them, for comparison with the app's.
        val day = (server("GET", if (panel) "server/history/cpu/900" else "history?period=24h") as JSONArray).list()
        // performScrollTo leaves this page's column where it is; a swipe brings the chart up.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Обзор сервера"))).performTouchInput { swipeUp() }
        compose.onNodeWithText("Сутки").performClick()
        settle()
        assertEquals("24h", app.state.historyPeriod)
        val shown = app.state.history.associateBy { it.getLong("timestamp") }
        // Panel samples carry the time as "t", agent samples as "timestamp"; every one of them
        // must be among the shown timestamps.
        assertTrue("$day / $shown", day.all { it.optLong("t", it.optLong("timestamp")) in shown })
        if (!panel) {
            // The seeded sample must come through unchanged, so the delta is zero.
            assertEquals(42.5, shown.getValue(bucket).getDouble("cpuPercent"), 0.0)
            // History that fails to load is told in the chart, not as the page's error.
            sql("DROP TABLE history")
            compose.onNodeWithText("Неделя").performClick()
            settle()
            // The database error reaches the chart as text; a substring match is used because the
            // message surrounds it with other words.
            compose.onNodeWithText("no such table: history", substring = true).assertExists()
        }
        compose.onNodeWithText("Клиенты").performClick()
        compose.waitForIdle()
        // Leaving the page stops the history polling.
        assertFalse(app.manager.watchingHistory)
    }

    private fun inbounds(onPanel: Boolean) {
        start(onPanel)
        addInbound(tag, port)
        open("Подключения")
        // The row shows protocol and port for an inbound the app did not create.
        inCard(tag, hasText("VLESS  ·  порт $port")).assertExists()

        tap("Добавить")
        field("Название (tag)", "$tag-new")
        field("Порт", "${port + 1}")
        save()
        // Saved with the next port and found on the server under the new tag.
        assertEquals(port + 1, inboundsHeld().getValue("$tag-new").getInt("port"))

        // Edited: another port, and REALITY with the key pair the server made.
        inCard(tag, hasText("Изменить")).performClick()
        field("Порт", "${port + 2}")
        compose.onNodeWithText("Защита соединения").performScrollTo().performClick()
        // REALITY is picked from the dropdown's popup, not from some other text on the page.
        compose.onNode(hasText("REALITY") and hasAnyAncestor(isPopup())).performClick()
        compose.onNodeWithText("Создать пару ключей на сервере").performScrollTo().performClick()
        // Waits until the server has made the key pair and the public key is shown.
        app.settle()
        compose.onNodeWithText("Публичный ключ для клиентов").assertExists()
        save()
        val edited = inboundsHeld().getValue(tag)
        assertEquals(port + 2, edited.getInt("port"))
        val reality = edited.getJSONObject("streamSettings").getJSONObject("realitySettings")
        // The stored private key is the one the server generated into the app's state.
        assertEquals(app.state.generatedKeys.getString("privateKey"), reality.getString("privateKey"))

        inCard(tag, hasText("Копировать")).performClick()
        field("Порт", "${port + 3}")
        save()
        // A copy is stored under the tag with "-copy" appended, with its own port.
        assertEquals(port + 3, inboundsHeld().getValue("$tag-copy").getInt("port"))

        // The switch in the card disables the inbound after a confirmation.
        inCard(tag, isToggleable()).performClick()
        confirm("Отключить")
        assertFalse(inboundsHeld().getValue(tag).getBoolean("enabled"))

        // The delete button is the card's one clickable that is neither the switch nor the edit or
        // copy button.
        inCard("$tag-new", hasClickAction() and !isToggleable() and !hasText("Изменить") and !hasText("Копировать")).performClick()
        confirm("Удалить")
        assertNull(inboundsHeld()["$tag-new"])
    }

    private fun clients(onPanel: Boolean) {
        start(onPanel)
        val inbound = addInbound(tag, port)
        val (first, second) = "$tag-first" to "$tag-second"
        if (panel) {
            // On the panel, a client is added inside its inbound's settings, and its traffic lives
            // in client_traffics.
            val client = JSONObject().put("id", UUID.randomUUID().toString()).put("email", first).put("enable", true)
            server("POST", "inbounds/addClient", JSONObject().put("id", inbound.toInt()).put("settings", JSONObject().put("clients", JSONArray().put(client))))
            sql("UPDATE client_traffics SET up = ?, down = ? WHERE email = ?", 1000, 2000, first)
        } else {
            server("POST", "clients", JSONObject().put("email", first).put("inboundIds", JSONArray().put(inbound)))
            // Up 1000 and down 2000 are set in the database, since no API writes traffic; the card
            // should show 3000 bytes in total.
            sql("UPDATE clients SET up = ?, down = ? WHERE email = ?", 1000, 2000, first)
        }
        open("Клиенты")
        inCard(first, hasText(tag)).assertExists()
        inCard(first, hasText(bytes(3000.0), substring = true)).assertExists()

        // Added to this test's inbound, which a shared panel may not list first.
        tap("Добавить")
        field("Имя клиента", second)
        // Its position in the app's list is the position of its checkbox in the dialog. At index 0
        // no click is made, and the assertion below checks where the client went.
        val index = app.state.inbounds.indexOfFirst { it.optString("tag") == tag }
        if (index > 0) compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[index].performScrollTo().performClick()
        save()
        // The new client belongs to this test's inbound.
        assertEquals(inbound, clientsHeld().getValue(second).getJSONArray("inboundIds").getString(0))

        inCard(second, hasContentDescription("Изменить клиента")).performClick()
        field("Лимит трафика, ГиБ", "5")
        save()
        // A limit of 5 GiB is stored as 5 × 2^30 = 5 368 709 120 bytes.
        assertEquals(5L shl 30, clientsHeld().getValue(second).getLong("quotaBytes"))

        inCard(first, hasContentDescription("Действия с клиентом")).performClick()
        compose.onNode(hasText("Сбросить трафик") and hasAnyAncestor(isPopup())).performClick()
        confirm("Сбросить")
        // After the reset, the 3000 seeded bytes are gone.
        assertEquals(0L, clientsHeld().getValue(first).getLong("usedBytes"))

        inCard(first, hasText("Ссылки и QR")).performClick()
        app.settle()
        // The link carries the client's UUID, the loopback host and this inbound's port.
        compose.onNodeWithText("vless://${clientsHeld().getValue(first).getString("uuid")}@127.0.0.1:$port", substring = true).assertExists()
        compose.onNodeWithContentDescription("QR-код подключения").assertExists()
        compose.onNodeWithText("Закрыть").performClick()

        // Selection mode shows a checkbox on each card.
        tap("Выбрать")
        listOf(first, second).forEach { inCard(it, isToggleable()).performClick() }
        show(hasText("Выбрано: 2"))
        compose.onNodeWithText("Отключить").performScrollTo().performClick()
        confirm("Выполнить")
        // The bulk action disabled both selected clients.
        assertTrue(clientsHeld().filterKeys { it in listOf(first, second) }.values.none { it.getBoolean("enabled") })

        inCard(second, hasContentDescription("Действия с клиентом")).performClick()
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isPopup())).performClick()
        confirm("Удалить")
        assertNull(clientsHeld()[second])
    }

    /** A fresh agent for agent tests; the panel runs for the whole JVM. */
    private fun start(onPanel: Boolean) {
        panel = onPanel
        // installAgent gives each agent test a fresh agent; startPanel starts the shared panel.
        if (panel) TestServers.startPanel() else TestServers.installAgent()
    }

    /** Connects from the servers page and opens a tab of the bottom bar. */
    private fun open(tab: String) {
        // Every scenario goes through the native screens and a full connect before it opens the
        // tab.
        app.nativeTools()
        app.connect(if (panel) TestServers.panelProfile() else TestServers.standaloneProfile())
        settle()
        compose.onNodeWithText(tab).performClick()
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        show(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun show(node: SemanticsMatcher) {
        // Assumes one container on screen that can scroll to a node; it scrolls until the matching
        // node is composed.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(node)
        compose.waitForIdle()
    }

    /** A node in the same card as a text, such as a client's or an inbound's name, scrolled into view. */
    private fun inCard(text: String, matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Cards are matched by a sibling that holds the name, so a button is found in the right
        // card even when every card has one like it.
        show(matcher and hasAnySibling(hasText(text)))
        return compose.onNode(matcher and hasAnySibling(hasText(text)))
    }

    /**
     * The whole value is replaced, so any default already in the field is cleared.
     */
    private fun field(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    private fun save() {
        compose.onNodeWithText("Сохранить").performClick()
        settle()
        // The editor has closed only if its save button is gone, so a refused save fails here.
        compose.onNodeWithText("Сохранить").assertDoesNotExist()
    }

    private fun confirm(button: String) {
        // Only a dialog's button is clicked, since the page itself can show the same words.
        compose.onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()
        settle()
    }

    /** Waits for the action and lets its message pass, which would cover the rows behind it. */
    private fun settle() {
        app.settle()
        // Moving the clock 5 seconds times out the snackbar so it stops covering the rows.
        compose.mainClock.advanceTimeBy(5_000)
        app.waitFor { app.state.notice == null }
    }

    /** The server's inbounds by tag with id, port, enabled and streamSettings, in the agent's shape. */
    private fun inboundsHeld(): Map<String, JSONObject> = if (!panel) (server("GET", "inbounds") as JSONArray).list().associateBy { it.getString("tag") }
    else (server("GET", "inbounds/list") as JSONArray).list().associate { raw ->
        raw.getString("remark") to JSONObject().put("id", raw.get("id").toString()).put("port", raw.getInt("port"))
            .put("enabled", raw.getBoolean("enable")).put("streamSettings", JSONObject(raw.getString("streamSettings")))
    }

    /** The server's clients by email with enabled, quotaBytes, usedBytes, uuid and inboundIds, in the agent's shape. */
    private fun clientsHeld(): Map<String, JSONObject> = if (!panel) (server("GET", "clients") as JSONArray).list().associateBy { it.getString("email") }
    else (server("GET", "inbounds/list") as JSONArray).list().flatMap { inbound ->
        val traffic = inbound.getJSONArray("clientStats").list().associateBy { it.getString("email") }
        // The panel keeps clients as a JSON string in the inbound's settings and their traffic in
        // clientStats by email. getValue fails when a client has no stats.
        JSONObject(inbound.getString("settings")).getJSONArray("clients").list().map { client ->
            val used = traffic.getValue(client.getString("email")).let { it.getLong("up") + it.getLong("down") }
            // A missing enable counts as enabled. totalGB is passed through as quotaBytes, and up
            // plus down becomes usedBytes.
            JSONObject().put("email", client.getString("email")).put("enabled", client.optBoolean("enable", true)).put("quotaBytes", client.optLong("totalGB"))
                .put("usedBytes", used).put("uuid", client.optString("id")).put("inboundIds", JSONArray().put(inbound.get("id").toString()))
        }
    }.associateBy { it.getString("email") }

    /** A VLESS inbound put on the server through its API; returns the id the app knows it by. */
    private fun addInbound(tag: String, port: Int): String {
        val inbound = JSONObject().put("protocol", "vless").put("port", port).put("settings", JSONObject().put("clients", JSONArray()).put("decryption", "none"))
            .put("streamSettings", JSONObject().put("network", "tcp").put("security", "none"))
        // The panel needs a remark, enable and sniffing, and answers with a numeric id, turned
        // into text here to match the agent's ids.
        return if (panel) (server("POST", "inbounds/add", inbound.put("remark", tag).put("enable", true).put("sniffing", JSONObject())) as JSONObject).get("id").toString()
        else (server("POST", "inbounds", inbound.put("tag", tag)) as JSONObject).getString("id")
    }

    /** The server's own API: the agent's envelope data or the panel's obj. */
    private fun server(method: String, route: String, body: JSONObject? = null): Any? =
        if (panel) TestServers.panelApi(method, route, body) else TestServers.agentApi(method, route, body)

    /** A write to the server's database with parameters, for what Xray itself would record. */
    private fun sql(statement: String, vararg values: Any) {
        // The panel's database lies in the test servers' folder, the agent's in its fixed data
        // directory.
        val database = if (panel) "${TestServers.folder}/x-ui.db" else "/var/lib/xray-manager/manager.db"
        // The statement and its parameters go in as separate arguments, with the values as a JSON
        // array, so no value is spliced into the SQL.
        val script = "import json, sqlite3, sys\nwith sqlite3.connect(sys.argv[1]) as db: db.execute(sys.argv[2], json.loads(sys.argv[3]))"
        // Errors are merged into standard output so the failure message shows them.
        val process = ProcessBuilder("python3", "-c", script, database, statement, JSONArray(values.toList()).toString()).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // A non-zero exit fails the test and shows Python's output.
        check(process.waitFor() == 0) { output }
    }

    private fun JSONArray.list(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
