package dev.xray.manager

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.xray.manager.stubs.AndroidKeyStoreStub
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

// The rules the panel paths rest on: PanelDiscovery, SshTransport's forward, HttpEndpoint and
// PanelBackend over an endpoint built as ManagerViewModel builds it, against the test servers.
@RunWith(AndroidJUnit4::class)
class BackendRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var vault: SecureVault
    private lateinit var ssh: SshTransport

    @Before
    fun createTransport() {
        AndroidKeyStoreStub.install()
        vault = SecureVault(app)
        vault.trust("127.0.0.1", TestServers.sshPort, TestServers.hostFingerprint)
        ssh = SshTransport(vault)
    }

    @After
    fun close() = ssh.close()

    // What panel-discovery.py reports for the test panel, which listens on loopback.
    private fun panel(listen: String = "127.0.0.1"): PanelBackend {
        val discovered = PanelDiscovery.apply(
            TestServers.panelProfile(),
            JSONObject().put("port", TestServers.panelPort).put("path", TestServers.panelPath).put("listen", listen)
                .put("domain", "").put("tls", false).put("subscriptionBase", ""),
        )
        ssh.connect(discovered)
        val localPort = ssh.forward(discovered.panelPort, PanelDiscovery.tunnelHost(discovered))
        val endpoint = HttpEndpoint("http://127.0.0.1:$localPort/" + discovered.panelBasePath.trim('/'), discovered.panelToken, PanelDiscovery.tlsHost(discovered))
        return PanelBackend(endpoint, discovered, app, vault).also { it.login() }
    }

    private fun list(backend: PanelBackend, path: String): List<JSONObject> =
        (backend.call("GET", path) as JSONArray).let { array -> List(array.length()) { array.getJSONObject(it) } }

    @Test
    fun panelOnAllInterfacesIsReachedThroughLoopbackTunnel() {
        // A blank listen address means all interfaces; the tunnel then ends at the server's loopback.
        val backend = panel("")
        assertTrue((backend.call("GET", "status") as JSONObject).getDouble("memoryTotal") > 0)
    }

    @Test
    fun inboundAndClientKeepTheirIdsThroughListSaveAndDelete() {
        val backend = panel()
        backend.call("POST", "inbounds", JSONObject().put("tag", "Правила").put("protocol", "vless").put("port", 41_801).put("listen", "")
            .put("settings", JSONObject().put("clients", JSONArray()).put("decryption", "none")).put("streamSettings", JSONObject().put("network", "tcp")))
        val inbound = list(backend, "inbounds").single { it.getString("tag") == "Правила" }
        val inboundId = inbound.getString("id")
        backend.call("PUT", "inbounds/$inboundId", JSONObject(inbound.toString()).put("port", 41_802))
        assertEquals(41_802, list(backend, "inbounds").single { it.getString("id") == inboundId }.getInt("port"))

        val uuid = UUID.randomUUID().toString()
        backend.call("POST", "clients", JSONObject().put("email", "rules@test").put("inboundIds", JSONArray().put(inboundId)).put("uuid", uuid).put("enabled", true))
        val client = list(backend, "clients").single { it.getString("email") == "rules@test" }
        val clientId = client.getString("id")
        assertEquals("$inboundId:$uuid", clientId)
        val encoded = URLEncoder.encode(clientId, "UTF-8")
        backend.call("PUT", "clients/$encoded", JSONObject(client.toString()).put("email", "renamed@test"))
        assertEquals("renamed@test", list(backend, "clients").single { it.getString("id") == clientId }.getString("email"))
        backend.call("DELETE", "clients/$encoded")
        assertTrue(list(backend, "clients").none { it.getString("id") == clientId })

        backend.call("DELETE", "inbounds/$inboundId")
        assertTrue(list(backend, "inbounds").none { it.getString("id") == inboundId })
    }

    @Test
    fun soundPanelDatabasePassesInspectionAndDamagedOneIsRefused() {
        val snapshot = panel().exportVpnBackup(null)
        assertTrue(PanelBackupInspector.inspect(app, snapshot).info.has("inbounds"))
        // The SQLite header stays, the pages after the first are overwritten.
        val damaged = snapshot.bytes.copyOf().also { bytes -> for (index in 4096 until bytes.size) bytes[index] = 0x5a }
        assertThrows(IllegalArgumentException::class.java) { PanelBackupInspector.inspect(app, snapshot.copy(bytes = damaged)) }
    }

    @Test
    fun revisionCheckRefusesAChangedConfig() {
        val backend = panel()
        val loaded = backend.call("GET", "config") as JSONObject
        val changed = JSONObject(loaded.getJSONObject("config").toString()).put("log", JSONObject().put("loglevel", "info"))
        backend.call("PUT", "config", JSONObject().put("config", changed).put("revision", loaded.getString("revision")).put("apply", true))
        val stale = JSONObject().put("config", loaded.getJSONObject("config")).put("revision", loaded.getString("revision")).put("apply", true)
        assertThrows(IllegalArgumentException::class.java) { backend.call("PUT", "config", stale) }
    }
}
