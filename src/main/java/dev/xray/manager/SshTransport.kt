/*
 * Opens and manages one authenticated SSH connection per instance, checking the server's host key
 * against fingerprints held by the HostTrust vault before authenticating. Once connected, the same
 * client serves one-shot commands, a long-lived interactive worker channel, SFTP uploads and local
 * port forwards. A shared daemon thread pool reads the remote streams and runs the forward
 * listeners. connect must succeed before the other operations, which throw RemoteFailure when no
 * client is set. closeConnection tears down forwards and the client, and close also stops the
 * pool, so an instance cannot run commands after close.
 */
package dev.xray.manager

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Security
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.SecurityUtils
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder
import net.schmizz.sshj.connection.channel.direct.Parameters
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.password.PasswordUtils
import net.schmizz.sshj.xfer.FileSystemFile

import org.bouncycastle.jce.provider.BouncyCastleProvider

class SshTransport(private val vault: HostTrust) : Closeable {
    private var client: SSHClient? = null
    /**
     * Daemon threads keep these stream readers and forward listeners from holding the JVM open at
     * exit.
     */
    private val executor = Executors.newCachedThreadPool { task ->
        Thread(task, "ssh-tunnel").apply { isDaemon = true }
    }
    /**
     * Each listening loopback socket is kept with its forwarder so closeConnection can shut both
     * down.
     */
    private val forwards = mutableListOf<Pair<ServerSocket, LocalPortForwarder>>()

    var profile: ServerProfile? = null
        private set

    /**
     * Both checks matter: a client can be connected at the transport level but still fail
     * authentication.
     */
    val connected: Boolean get() = client?.isConnected == true && client?.isAuthenticated == true

    fun connect(p: ServerProfile) {
        closeConnection()
        ProfileCodec.validate(p)
        // The JCE provider registry is global to the JVM, so the swap is locked on the class. Any
        // "BC" entry that is not a real BouncyCastleProvider is replaced before sshj is pointed at
        // it.
        synchronized(SshTransport::class.java) {
            val current = Security.getProvider("BC")
            if (current !is BouncyCastleProvider) {
                Security.removeProvider("BC")
                Security.addProvider(BouncyCastleProvider())
            }
            SecurityUtils.setSecurityProvider("BC")
        }
        val ssh = SSHClient()
        ssh.connectTimeout = 15_000
        ssh.timeout = 25_000
        var pendingTrust: HostKeyPrompt? = null
        ssh.addHostKeyVerifier(object : HostKeyVerifier {
            // The fingerprint is SHA-256 over the key's SSH wire encoding, Base64 without padding,
            // as in OpenSSH's "SHA256:..." format.
            override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
                val encoded = Buffer.PlainBuffer()
                    .putPublicKey(key)
                    .compactData
                val presented = "SHA256:" + Base64.getEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(encoded))
                val trusted = vault.fingerprint(p.host, p.port)
                if (trusted == presented) return true
                // Returning false makes ssh.connect throw. The recorded prompt says whether a
                // different fingerprint was already stored (trusted != null) or the host is new.
                pendingTrust = HostKeyPrompt(p.id, p.host, presented, trusted != null)
                return false
            }

            override fun findExistingAlgorithms(hostname: String, port: Int): MutableList<String> = mutableListOf()
        })
        try {
            ssh.connect(p.host, p.port)
            if (p.auth == "key") {
                // An empty passphrase means the key file is loaded as unencrypted.
                val phrase = if (p.passphrase.isEmpty()) {
                    null
                } else {
                    PasswordUtils.createOneOff(p.passphrase.toCharArray())
                }
                val keys = ssh.loadKeys(p.privateKey, null, phrase)
                ssh.authPublickey(p.username, keys)
            } else {
                ssh.authPassword(p.username, p.password.toCharArray())
            }
            ssh.connection.keepAlive.keepAliveInterval = 20
            client = ssh
            profile = p
        } catch (error: Exception) {
            // On any failure the half-open client is closed. A recorded host-key mismatch is
            // reported as HostKeyRequired in place of the underlying connect error.
            runCatching { ssh.close() }
            pendingTrust?.let { throw HostKeyRequired(it) }
            throw error
        }
    }

    fun command(command: String, timeoutSeconds: Long = 30): String = client
        ?.startSession()
        ?.use { session ->
            val running = session.exec(command)
            // Stdout and stderr are drained in parallel so neither pipe can fill and stall the
            // remote process. Stdout is capped at 4_000_000 chars and stderr at 64_000.
            val output = executor.submit<String> {
                BufferedReader(InputStreamReader(running.inputStream, Charsets.UTF_8))
                    .use { readBounded(it, 4_000_000) }
            }
            val error = executor.submit<String> {
                BufferedReader(InputStreamReader(running.errorStream, Charsets.UTF_8))
                    .use { readBounded(it, 64_000) }
            }
            try {
                running.join(timeoutSeconds, TimeUnit.SECONDS)
                // If the command has not reached end of stream when join returns, it is treated as
                // hung, not as finished.
                if (!running.isEOF) throw RemoteFailure("Сервер не завершил операцию вовремя. Проверьте журнал заданий перед повтором.")
                val value = output.get(5, TimeUnit.SECONDS)
                val message = error.get(5, TimeUnit.SECONDS)
                // On a non-zero exit, up to the first 1_000 chars of stderr become the message.
                // Blank stderr falls back to a text that includes the exit code.
                if (running.exitStatus != 0) {
                    throw RemoteFailure(
                        message.trim().take(1_000).ifBlank { "Сервер отклонил операцию (код ${running.exitStatus})" },
                    )
                }
                value
            } finally {
                // Closing the channel and cancelling both readers runs on success, timeout and
                // failure alike.
                runCatching { running.close() }
                output.cancel(true)
                error.cancel(true)
            }
        } ?: throw RemoteFailure("Сначала подключитесь по SSH")

    fun upload(file: File, remotePath: String) {
        val connection = client ?: throw RemoteFailure("Нет SSH-соединения")
        connection.newSFTPClient().use { sftp ->
            sftp.put(FileSystemFile(file), remotePath)
            // 384 is octal 0600, so only the owner can read and write the uploaded file.
            sftp.chmod(remotePath, 384)
        }
    }

    fun worker(command: String): WorkerChannel {
        val connection = client ?: throw RemoteFailure("Сначала подключитесь по SSH")
        // This raises the read timeout on the whole client, not just this session, and the value
        // stays after the worker ends.
        connection.timeout = 120_000
        val session = connection.startSession()
        return try {
            val running = session.exec(command)
            // Drain stderr so the remote process never blocks on a full pipe.
            executor.submit {
                runCatching {
                    running.errorStream.use { stream ->
                        val buffer = ByteArray(4_096)
                        while (stream.read(buffer) >= 0) {
                        }
                    }
                }
            }
            // The caller owns the returned channel and must invoke its close action to release
            // both the command and the session.
            WorkerChannel(
                reader = BufferedReader(InputStreamReader(running.inputStream, Charsets.UTF_8)),
                writer = BufferedWriter(OutputStreamWriter(running.outputStream, Charsets.UTF_8)),
                closeChannel = {
                    running.close()
                    session.close()
                },
            )
        } catch (error: Exception) {
            session.close()
            throw error
        }
    }

    /**
     * Returns the local port the caller should connect to. Traffic to it is carried over SSH to
     * remoteHost:remotePort as seen from the server.
     */
    fun forward(remotePort: Int, remoteHost: String = "127.0.0.1"): Int {
        require(remotePort in 1..65_535)
        val connection = client ?: throw RemoteFailure("Нет SSH-соединения")
        require(remoteHost.matches(Regex("[A-Za-z0-9.:-]{1,253}")))
        // Port 0 lets the OS choose a free port, bound to loopback only with a backlog of 32.
        val localSocket = ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"))
        val forwarder = connection.newLocalPortForwarder(
            Parameters("127.0.0.1", localSocket.localPort, remoteHost, remotePort),
            localSocket,
        )
        forwards += localSocket to forwarder
        // listen blocks until the forwarder or socket is closed, so it runs on the pool. Its
        // errors are discarded.
        executor.submit { runCatching { forwarder.listen() } }
        return localSocket.localPort
    }

    /**
     * As root, the command runs directly. Otherwise sudo -n fails at once instead of prompting for
     * a password, and the shell-quoted text is run by sh -c.
     */
    fun privileged(command: String, timeoutSeconds: Long = 30): String = command(
        "if [ \"\$(id -u)\" = 0 ]; then $command; else sudo -n sh -c ${quote(command)}; fi",
        timeoutSeconds,
    )

    /**
     * This can be called repeatedly. connect calls it first, so a new connection always replaces
     * the old one and its forwards.
     */
    fun closeConnection() {
        forwards.forEach { (socket, forwarder) ->
            runCatching { forwarder.close() }
            runCatching { socket.close() }
        }
        forwards.clear()
        runCatching { client?.close() }
        client = null
        profile = null
    }

    override fun close() {
        closeConnection()
        executor.shutdownNow()
    }

    companion object {
        internal fun readBounded(reader: java.io.Reader, limit: Int): String {
            require(limit > 0)
            val result = StringBuilder(limit.coerceAtMost(4_096))
            val buffer = CharArray((limit + 1).coerceAtMost(4_096))
            while (true) {
                // Each read asks for at most one char beyond the limit, so an oversized response
                // is detected without buffering more than limit+1 chars. For example, with limit
                // 10 and 10 chars already read, the next read requests 1 char. If that char
                // arrives, the total of 11 exceeds the limit and the method throws.
                val count = reader.read(buffer, 0, (limit - result.length + 1).coerceAtMost(buffer.size))
                if (count < 0) return result.toString()
                if (count == 0) continue
                if (result.length + count > limit) {
                    throw RemoteFailure("Ответ SSH-сервера превышает допустимый размер")
                }
                result.appendRange(buffer, 0, count)
            }
        }

        /**
         * Wraps the value in single quotes and turns each embedded quote into '"'"'. For example,
         * it's becomes 'it'"'"'s', which the shell reads back as it's.
         */
        fun quote(value: String): String = "'" + value.replace("'", "'\"'\"'") + "'"

        // Reads the server's host key fingerprint. The verifier always rejects
        // the key, so no session is ever established.
        fun probe(host: String, port: Int): String {
            require(host.matches(Regex("[A-Za-z0-9._:-]{1,253}")) && port in 1..65_535) { "Проверьте адрес и порт SSH" }
            synchronized(SshTransport::class.java) {
                val current = Security.getProvider("BC")
                if (current !is BouncyCastleProvider) {
                    Security.removeProvider("BC")
                    Security.addProvider(BouncyCastleProvider())
                }
                SecurityUtils.setSecurityProvider("BC")
            }
            var observed: String? = null
            SSHClient().use { ssh ->
                ssh.connectTimeout = 15_000
                ssh.timeout = 20_000
                ssh.addHostKeyVerifier(object : HostKeyVerifier {
                    override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
                        val encoded = Buffer.PlainBuffer().putPublicKey(key).compactData
                        observed = "SHA256:" + Base64.getEncoder().withoutPadding()
                            .encodeToString(MessageDigest.getInstance("SHA-256").digest(encoded))
                        return false
                    }

                    override fun findExistingAlgorithms(hostname: String, port: Int): MutableList<String> = mutableListOf()
                })
                try {
                    ssh.connect(host, port)
                } catch (error: Exception) {
                    // A connect error after a key was observed is the expected rejection and is
                    // ignored. Without an observed key, the error is a real network or protocol
                    // failure and is rethrown.
                    if (observed == null) throw error
                }
            }
            return observed ?: throw RemoteFailure("Сервер не предоставил SSH-ключ")
        }
    }
}
