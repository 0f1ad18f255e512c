package dev.xray.manager

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/** Dials only the loopback tunnel port. */
internal class TunnelSocketFactory(private val tunnelPort: Int) : SocketFactory() {
    init {
        require(tunnelPort in 1..65535)
    }

    override fun createSocket(): Socket = object : Socket(Proxy.NO_PROXY) {
        // Timeout 0 means no limit; routing here keeps both connect forms behind the port check.
        override fun connect(endpoint: SocketAddress) = connect(endpoint, 0)
        override fun connect(endpoint: SocketAddress, timeout: Int) {
            val addr = endpoint as? InetSocketAddress
            require(addr != null && addr.port == tunnelPort) { "Unexpected tunnel port" }
            super.connect(InetSocketAddress(InetAddress.getByName("127.0.0.1"), tunnelPort), timeout)
        }
    }

    @Throws(IOException::class)
    private fun connected(port: Int, local: InetAddress? = null, localPort: Int = 0): Socket =
        createSocket().apply {
            try {
                local?.let { bind(InetSocketAddress(it, localPort)) }
                connect(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
            } catch (e: Exception) {
                // Closing before rethrow releases the socket so a failed bind or connect does not
                // leak it.
                close()
                throw e
            }
        }

    override fun createSocket(host: String, port: Int): Socket = connected(port)
    override fun createSocket(host: InetAddress, port: Int): Socket = connected(port)
    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
        connected(port, local, localPort)

    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
        connected(port, local, localPort)
}
