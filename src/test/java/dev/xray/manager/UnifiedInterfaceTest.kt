/*
 * Drives MainActivity's unified page bridge end to end against the shared TestServers SSH host and
 * panel. Each test sends JSON requests through the bridge the way the page would, then reads the
 * answer that the app evaluates back into the WebView. The request helper pumps the main looper
 * and polls until an answer carrying its own id appears. connect chains a profile save, a host-key
 * fingerprint check and the connect request, in that order. Tests that change the panel's login,
 * two-factor setting or database restore them in finally blocks, because the later tests reuse the
 * same panel.
 */
package dev.xray.manager

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.xray.manager.stubs.AndroidKeyStoreStub
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// The unified interface as its page drives it: requests to the "AndroidHost" bridge of the
// UnifiedBrowser that MainActivity shows, answers read from the managerResolve calls it evaluates.
@RunWith(AndroidJUnit4::class)
class UnifiedInterfaceTest {
    /**
     * Built fresh in start for every test; its unified field owns the connection that stop closes.
     */
    private lateinit var activity: MainActivity
    /**
     * Each answer is matched by this id; JUnit makes a new instance per test, so ids restart at 1
     * for every test.
     */
    private var nextId = 1

    @Before
    fun start() {
        // Must run before the activity is built, because the app opens its vault through
        // AndroidKeyStore while starting.
        AndroidKeyStoreStub.install()
        // Starts the test servers before the first request waits on them.
        TestServers.panelPort
        // Granted at install time on a phone, as a normal permission the manifest asks for.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
        // setup() takes the activity through create, start and resume, so the UnifiedBrowser and
        // its bridge already exist when the first request is sent.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Ends any SSH session a test opened, so no test inherits a live connection.
     */
    @After
    fun stop() = activity.unified.closeConnection()

    // Sends a request as android.js does and waits for the page's managerResolve with its id.
    private fun request(op: String, vararg fields: Pair<String, Any>): JSONObject {
        val id = nextId++
        val view = unifiedBrowser(activity.window.decorView)!!
        // The shadow hands back the object the app registered under "AndroidHost", so calls reach
        // the same bridge the page uses.
        val bridge = shadowOf(view).getJavascriptInterface("AndroidHost") as UnifiedBrowser.Bridge
        // The op is merged with the extra fields, so request("qr", "value" to "x") sends
        // {"op":"qr","value":"x"}.
        bridge.request(id, JSONObject(mapOf("op" to op) + fields).toString())
        val prefix = "window.managerResolve($id,"
        // Gives up after 3,000 polls of 20 ms each, which is about a minute plus the time spent
        // idling the looper.
        repeat(3_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Only the most recently evaluated script is checked on each poll.
            val script = shadowOf(view).lastEvaluatedJavascript.orEmpty()
            if (script.startsWith(prefix)) {
                // The argument is a JSON string literal holding JSON. For
                // window.managerResolve(3,"{\"mode\":\"3x-UI\"}"); the tokenizer yields the String
                // {"mode":"3x-UI"}, which is then parsed as the object.
                return JSONObject(JSONTokener(script.removePrefix(prefix).removeSuffix(");")).nextValue() as String)
            }
            Thread.sleep(20)
        }
        error("Нет ответа на $op")
    }

    /**
     * Returns the id the app reports as selected after saving, and connect passes it on as
     * profileId.
     */
    private fun saveProfile(name: String) = request(
        "profileSave",
        "profile" to JSONObject().put("name", name).put("host", "127.0.0.1").put("port", TestServers.sshPort).put("user", TestServers.user),
    ).getString("selectedId")

    private fun connect(vararg panel: Pair<String, Any>): JSONObject {
        val id = saveProfile("Тестовый сервер")
        // The fingerprint is requested before connecting, because connect refuses requests that do
        // not echo the fingerprint the check returned.
        val fingerprint = request("fingerprint", "host" to "127.0.0.1", "port" to TestServers.sshPort).getString("fingerprint")
        assertEquals(TestServers.hostFingerprint, fingerprint)
        return request(
            "connect", "fingerprint" to fingerprint, "profileId" to id, "user" to TestServers.user,
            "key" to TestServers.clientKey, *panel,
        )
    }

    @Test
    fun profilesAreSavedListedAndDeleted() {
        val id = saveProfile("Профиль страницы")
        val listed = request("profileList").getJSONArray("profiles")
        // single throws if the saved id is missing from the list or appears more than once.
        val profile = (0 until listed.length()).map { listed.getJSONObject(it) }.single { it.getString("id") == id }
        assertEquals("Профиль страницы", profile.getString("name"))
        assertEquals(TestServers.sshPort, profile.getInt("port"))
        // Without the page's confirmation nothing is deleted.
        assertEquals("Подтвердите удаление профиля", request("profileDelete", "id" to id).getString("error"))
        val left = request("profileDelete", "id" to id, "confirm" to true).getJSONArray("profiles")
        // The deleted id must not occur anywhere in the returned list.
        assertFalse(left.toString().contains(id))
    }

    @Test
    fun connectStartsWorkerThatLogsInAndResetsThePanel() {
        // panelConnect fails with an error while no SSH connection exists.
        assertEquals("Подключитесь к серверу", request("panelConnect").getString("error"))
        // A connect must follow the key check and echo the fingerprint it showed.
        assertEquals("Сначала проверьте SSH-ключ сервера", request("connect", "user" to "root").getString("error"))
        val handshake = connect("panelUser" to TestServers.panelUser, "panelPass" to TestServers.panelPassword)
        // The handshake reports where the panel listens, and it must match the test server.
        assertEquals(TestServers.panelPort, handshake.getJSONObject("panel").getInt("port"))
        assertEquals(TestServers.panelPath, handshake.getJSONObject("panel").getString("path"))
        assertEquals("3x-UI", handshake.getString("mode"))

        // A panel login works with an API token as well as with a user and password.
        assertEquals("3x-UI", request("panelConnect", "panelToken" to TestServers.panelToken).getString("mode"))
        assertTrue(request("panelConnect", "panelUser" to TestServers.panelUser, "panelPass" to "wrong").has("error"))
        // The error for an unknown op must name that op.
        assertTrue(request("unknownOperation").getString("error").contains("unknownOperation"))

        try {
            val reset = request("panelResetPassword", "username" to "owner", "password" to "new-secret")
            assertTrue(reset.getJSONObject("data").getBoolean("reset"))
            assertEquals("3x-UI", request("panelConnect", "panelUser" to "owner", "panelPass" to "new-secret").getString("mode"))
        } finally {
            // The other tests share the panel and its login.
            request("panelResetPassword", "username" to TestServers.panelUser, "password" to TestServers.panelPassword)
        }

        val login = arrayOf("panelUser" to TestServers.panelUser, "panelPass" to TestServers.panelPassword)
        // Enabled only for this block; finally turns it off again, since the other tests log in
        // without a code.
        TestServers.panelTwoFactor(true)
        try {
            // The correct password alone is refused while two-factor is on; the one-time code from
            // TestServers.totp() is then accepted.
            assertTrue(request("panelConnect", *login).has("error"))
            assertEquals("3x-UI", request("panelConnect", *login, "otp" to TestServers.totp()).getString("mode"))
        } finally {
            TestServers.panelTwoFactor(false)
        }
    }

    @Test
    fun panelRemoveStopsThePanelAndDeletesItsDatabase() {
        val database = File(TestServers.folder, "x-ui.db")
        val copy = File(TestServers.folder, "x-ui.db.saved")
        // Kept aside because panelRemove deletes the database the other tests need.
        database.copyTo(copy, overwrite = true)
        try {
            connect()
            assertTrue(request("panelRemove").getJSONObject("data").getBoolean("removed"))
            assertFalse(database.exists())
            // The connection attempt must fail within 500 ms, which shows the panel process no
            // longer listens on its port.
            assertFalse(runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", TestServers.panelPort), 500) } }.isSuccess)
            assertTrue(request("panelConnect", "panelToken" to TestServers.panelToken).getString("error").contains("не найдена"))
        } finally {
            // The other tests share the panel: it starts again on its own database, as it was.
            copy.renameTo(database)
            // The database is put back first, so the panel restarts on its original data.
            TestServers.startPanel()
        }
    }

    @Test
    fun qrReturnsMatrixOfTheText() {
        val rows = request("qr", "value" to "vless://test@127.0.0.1:443").getJSONArray("data")
        // The smallest QR version has 21 modules a side, plus 4 quiet modules on each side.
        assertTrue(rows.length() >= 29)
        // The matrix is square: the row count equals the width of the first row.
        assertEquals(rows.length(), rows.getJSONArray(0).length())
        // With 4 quiet modules, row 4, column 4 is the top-left corner of the finder pattern,
        // which is dark.
        assertTrue(rows.getJSONArray(4).getBoolean(4))
        // The corner lies inside the quiet zone, so it is light.
        assertFalse(rows.getJSONArray(0).getBoolean(0))
    }

    // The worker's replies as they come over SSH: one past the size limit, then the next one.
    @Test
    fun oversizedWorkerReplyIsRefusedAndTheNextReplyStaysInStep() {
        // The first line carries 8,000,000 characters of data, and the second is a normal reply.
        val replies = "{\"ok\":true,\"data\":\"" + "x".repeat(8_000_000) + "\"}\n{\"ok\":true,\"data\":\"status\"}\n"
        // Whatever the channel writes goes into a StringWriter that is never read, so only the
        // replies matter here.
        val channel = WorkerChannel(BufferedReader(StringReader(replies)), BufferedWriter(StringWriter())) {}
        assertThrows(RemoteFailure::class.java) { channel.exchange(JSONObject().put("op", "backup")) }
        // The small reply arrives as the answer to the next exchange, so the oversized line was
        // consumed in full and the replies did not fall out of step.
        assertEquals("status", channel.exchange(JSONObject().put("op", "status")).getString("data"))
    }

    @Test
    fun androidSecurityChangesTheLockSettings() {
        // Without confirm: true, no lock change is made.
        assertEquals("Подтвердите изменение защиты", request("androidSecurity", "enabled" to false, "delay" to 300).getString("error"))
        // Reports a secure device, so enabling the lock below can succeed.
        shadowOf(activity.application.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        request("androidSecurity", "confirm" to true, "enabled" to true, "delay" to 60)
        val settings = request("androidSettings").getJSONObject("data")
        assertTrue(settings.getBoolean("lockEnabled"))
        assertEquals(60, settings.getInt("delay"))
        // A delay of 42 is refused, while 60 and 0 are accepted.
        assertTrue(request("androidSecurity", "confirm" to true, "enabled" to false, "delay" to 42).has("error"))
        request("androidSecurity", "confirm" to true, "enabled" to false, "delay" to 0)
        assertFalse(request("androidSettings").getJSONObject("data").getBoolean("lockEnabled"))
    }
}
