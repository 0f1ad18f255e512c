/*
 * Holds a server's login and panel settings as an immutable value; helpers check whether login
 * data is present and strip secrets before storage.
 */
package dev.xray.manager

import java.util.UUID

data class ServerProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val host: String = "",
    val port: Int = 22,
    val username: String = "root",
    val auth: String = "password",
    val password: String = "",
    val privateKey: String = "",
    val passphrase: String = "",
    val mode: String = "auto",
    val panelPort: Int = 2053,
    val panelBasePath: String = "/",
    val panelUsername: String = "",
    val panelPassword: String = "",
    val panelToken: String = "",
    val panelTls: Boolean = false,
    val helperPort: Int = 18765,
    val panelAutoDetect: Boolean = true,
    val panelDiscovered: Boolean = false,
    val panelListen: String = "127.0.0.1",
    val panelDomain: String = "",
    val panelSubscriptionBase: String = "",
    val rememberLogin: Boolean = true,
) {
    /**
     * With auth "key" a non-blank private key counts; otherwise any non-empty password, even
     * whitespace, counts.
     */
    val hasLogin: Boolean
        get() = if (auth == "key") privateKey.isNotBlank() else password.isNotEmpty()

    /**
     * Keeps usernames and addresses, so a stripped profile still identifies the server.
     */
    fun withoutLogin(): ServerProfile = copy(
        password = "",
        privateKey = "",
        passphrase = "",
        panelPassword = "",
        panelToken = "",
    )

    /**
     * Returns this instance unchanged when rememberLogin is set.
     */
    fun forStorage(): ServerProfile = if (rememberLogin) this else withoutLogin()
}
