package dev.xray.manager

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The server side of the tests, on this machine: Debian's OpenSSH server on a free loopback port
 * with a generated host key and key login for the current user (root in CI), the panel stand-in
 * (stubs/panel) with its database in [folder], where panel-discovery.py looks because sshd hands
 * XUI_DB_FOLDER to every session, and the agent stand-in (stubs/agent), which install.sh starts on
 * [agentPort] (XRAY_MANAGER_PORT, also handed over by sshd). Started on first use, once per test
 * JVM; what was started is stopped by its pid when the JVM ends. A standalone profile sees no
 * panel: the panel is chosen only by a profile's mode "panel".
 */
object TestServers {
    private const val AGENT_HOME = "/var/lib/xray-manager"
    val folder: File = Files.createTempDirectory("xray-servers").toFile()
    val sshPort = freePort()
    val agentPort = freePort()
    val panelPort = freePort()
    const val panelPath = "/panel-test/"
    const val panelUser = "admin"
    val panelPassword = "pass-" + random(12)
    val panelToken = random(32)
    /** TOTP secret of the panel's 2FA, which is off until [panelTwoFactor] turns it on. */
    val panelSecret = random(16)
    val user: String = System.getProperty("user.name")
    val clientKey: String
    /** The host key as the app shows it: "SHA256:" and unpadded Base64. */
    val hostFingerprint: String
    private val started = mutableListOf<Process>()
    private var panel: Process? = null

    init {
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$folder/host_key")
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$folder/client_key")
        File(folder, "authorized_keys").writeText(File(folder, "client_key.pub").readText())
        clientKey = File(folder, "client_key").readText()
        hostFingerprint = run("ssh-keygen", "-l", "-f", "$folder/host_key.pub").split(" ")[1]
        File(folder, "sshd_config").writeText(
            """
            Port $sshPort
            ListenAddress 127.0.0.1
            HostKey $folder/host_key
            AuthorizedKeysFile $folder/authorized_keys
            PidFile $folder/sshd.pid
            StrictModes no
            UsePAM no
            PasswordAuthentication no
            KbdInteractiveAuthentication no
            AllowTcpForwarding yes
            MaxSessions 50
            Subsystem sftp internal-sftp
            SetEnv XUI_DB_FOLDER=$folder XRAY_MANAGER_PORT=$agentPort
            """.trimIndent() + "\n",
        )
        File("/run/sshd").mkdirs()
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
        start("sshd", "/usr/sbin/sshd", "-D", "-f", "$folder/sshd_config", "-E", "$folder/sshd.log")
        startPanel()
        awaitPort(sshPort)
    }

    /** Starts the panel unless it runs; after the worker's panelRemove it starts on a fresh database. */
    fun startPanel() {
        if (panel?.isAlive == true) return
        releases(File(folder, "releases"))
        panel = start(
            "panel", "python3", File("stubs/panel/panel.py").absolutePath, "--db", "$folder/x-ui.db",
            "--set", "webPort=$panelPort", "--set", "webBasePath=$panelPath", "--set", "webListen=127.0.0.1",
            "--set", "subEnable=true", "--set", "apiToken=$panelToken", "--set", "twoFactorToken=$panelSecret",
            "--user", "$panelUser=$panelPassword",
        )
        awaitPort(panelPort)
    }

    fun standaloneProfile(name: String = "Тестовый агент") = ServerProfile(
        name = name, host = "127.0.0.1", port = sshPort, username = user, auth = "key", privateKey = clientKey,
        mode = "standalone", helperPort = agentPort,
    )

    fun panelProfile(name: String = "Тестовая панель", password: String = panelPassword) = ServerProfile(
        name = name, host = "127.0.0.1", port = sshPort, username = user, auth = "key", privateKey = clientKey,
        mode = "panel", panelUsername = panelUser, panelPassword = password,
    )

    /** Installs the agent with its install.sh on a server that had none, for tests of anything but installing. */
    fun installAgent() {
        removeAgent()
        run("sh", File("stubs/agent/install.sh").absolutePath, environment = mapOf("XRAY_MANAGER_PORT" to "$agentPort"))
    }

    /** Stops the agent by its pid and removes its files; the release mirror it installs Xray from stays. */
    fun removeAgent() {
        agentProcess()?.let { agent -> agent.destroy(); agent.onExit().get(10, TimeUnit.SECONDS) }
        File(AGENT_HOME).deleteRecursively()
        File("/usr/local/lib/xray-manager").deleteRecursively()
        releases(File(AGENT_HOME, "releases"))
    }

    /** Turns the panel's 2FA on or off through its API, as its settings page would. */
    fun panelTwoFactor(enabled: Boolean) {
        panelApi("POST", "setting/update", JSONObject().put("twoFactorEnable", enabled))
    }

    /** The agent's own API with its token: the envelope's data. */
    fun agentApi(method: String, route: String, body: JSONObject? = null): Any? =
        api("http://127.0.0.1:$agentPort/$route", File(AGENT_HOME, "token").readText().trim(), method, body, "ok", "data")

    /** The panel's own API with its token: the answer's obj. */
    fun panelApi(method: String, route: String, body: JSONObject? = null): Any? =
        api("http://127.0.0.1:$panelPort${panelPath}panel/api/$route", panelToken, method, body, "success", "obj")

    private fun api(url: String, token: String, method: String, body: JSONObject?, okKey: String, dataKey: String): Any? {
        val request = URL(url).openConnection() as HttpURLConnection
        request.requestMethod = method
        request.setRequestProperty("Authorization", "Bearer $token")
        request.setRequestProperty("Content-Type", "application/json")
        if (method == "POST" || method == "PUT") {
            request.doOutput = true
            request.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
        }
        val answer = JSONObject((if (request.responseCode < 400) request.inputStream else request.errorStream).use { it.readBytes().decodeToString() })
        check(answer.optBoolean(okKey)) { "$method $url: $answer" }
        return answer.opt(dataKey)
    }

    /** The current RFC 6238 code (HMAC-SHA1, 6 digits, 30 s) of a Base32 secret. */
    fun totp(secret: String = panelSecret, seconds: Long = System.currentTimeMillis() / 1000): String {
        val bits = secret.uppercase().trimEnd('=').map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(seconds / 30).array())
        val offset = hash.last().toInt() and 15
        return "%06d".format((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000)
    }

    fun stop() {
        started.forEach { process -> process.destroy(); process.waitFor(10, TimeUnit.SECONDS) }
        started.clear()
        agentProcess()?.destroy()
        folder.deleteRecursively()
    }

    // The agent's own pid file, trusted only while that pid still runs the agent.
    private fun agentProcess(): ProcessHandle? {
        val pid = File(AGENT_HOME, "agent.pid").takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: return null
        val command = File("/proc/$pid/cmdline").takeIf { it.isFile }?.readText().orEmpty()
        return if (command.contains("xray-manager/agent.py")) ProcessHandle.of(pid).orElse(null) else null
    }

    // Versions offered and geo files served by the stand-ins, which can't fetch releases.
    private fun releases(mirror: File) {
        listOf("v25.3.6", "v25.1.30").forEach { File(mirror, it).mkdirs() }
        geoFiles.forEach { File(mirror, it).writeText("$it из тестового каталога выпусков\n") }
    }

    private fun start(name: String, vararg command: String): Process =
        ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(File(folder, "$name.log")).start().also { started += it }

    private fun run(vararg command: String, environment: Map<String, String> = emptyMap()): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).apply { environment().putAll(environment) }.start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.joinToString(" ")}: $output" }
        return output
    }

    private fun awaitPort(port: Int) {
        repeat(100) {
            if (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) } }.isSuccess) return
            Thread.sleep(100)
        }
        error("Порт $port не открылся; журналы в $folder")
    }

    fun freePort() = ServerSocket(0).use { it.localPort }

    private fun random(length: Int) = (1..length).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".random() }.joinToString("")
}
