package dev.xray.manager

import java.net.InetAddress
import java.net.Proxy
import okhttp3.Dns
import okhttp3.OkHttpClient

/** OkHttp client whose connections all go to the loopback tunnel port. */
fun tunnelHttpClientBuilder(port: Int): OkHttpClient.Builder =
    OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .dns(
            object : Dns {
                // Every hostname resolves to loopback, so no real DNS lookup happens and
                // connections reach the tunnel.
                override fun lookup(hostname: String): List<InetAddress> =
                    listOf(InetAddress.getByName("127.0.0.1"))
            },
        )
        .socketFactory(TunnelSocketFactory(port))
