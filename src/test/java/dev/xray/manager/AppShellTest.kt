/*
 * Drives MainActivity through AppRule the way a user would. Each test starts on the unified page
 * and switches to the native screens with nativeTools. It then taps nodes found by their text and
 * waits on ManagerState through AppRule.waitFor, which keeps idling the main looper while SSH and
 * HTTP work runs in the background. Trusted host keys, whether the agent is installed and the
 * panel's two-factor flag are set directly through the manager, its vault or TestServers. Only the
 * reaction on screen and in state goes through the UI.
 */
package dev.xray.manager

import android.app.KeyguardManager
import android.content.Intent
import android.os.PowerManager
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

// The app shell and the connect jobs as the user drives them on the native screens of
// MainActivity, against the test servers; preconditions are set through the manager.
@RunWith(AndroidJUnit4::class)
class AppShellTest {
    /**
     * AppRule chains its own setup outside the compose rule, so the keystore, the permission and
     * the factory reset are in place before the activity launches.
     */
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose

    /**
     * Requiring a set-text action matches the editable field that shows this label, not a plain
     * Text that happens to hold the same words.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Counts matches instead of asserting, so a missing text gives false rather than an error;
     * this lets it serve both in assertions and as a waitFor condition.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The row's edit button: the only clickable child of the row that shows the name.
    private fun edit(name: String) = compose.onNode(hasClickAction() and hasParent(hasText(name))).performClick()

    // A saved profile whose host key is already trusted, connected from its row.
    private fun tap(profile: ServerProfile) {
        // Trusting the fingerprint first means no host-key dialog has to be answered, unlike
        // AppRule.connect. Callers can then wait straight for their own outcome.
        app.manager.interfaceVault().trust("127.0.0.1", TestServers.sshPort, TestServers.hostFingerprint)
        app.manager.saveProfile(profile)
        // The click must land on a listed row after the save has finished, so both the row and the
        // idle state are awaited.
        app.waitFor { app.state.profiles.any { it.id == profile.id } && !app.state.busy }
        // Only taps and does not wait, because callers expect different end states: two-factor
        // asked, agent missing, or connected.
        compose.onNodeWithText(profile.name).performClick()
    }

    @Test
    fun opensOnTheUnifiedInterfaceAndKeepsTheNativeScreensItSwitchedTo() {
        // At launch the WebView is in the window and the native servers page is not composed, so
        // its empty-list text is absent.
        assertNotNull(unifiedBrowser(app.activity.window.decorView))
        assertFalse(shown("Серверов пока нет"))
        // nativeTools sends the page's request over the JavaScript bridge and returns once
        // activity.nativeTools is true.
        app.nativeTools()
        assertTrue(shown("Серверов пока нет") && shown("Клиенты"))
        // A configuration change recreates the activity, which must not bring the page back.
        compose.activityRule.scenario.recreate()
        app.waitFor { shown("Серверов пока нет") }
        // app.activity reads compose.activity, so after recreate these checks look at the new
        // instance. It must have kept the flag and never added the WebView.
        assertTrue(app.activity.nativeTools)
        assertNull(unifiedBrowser(app.activity.window.decorView))
    }

    @Test
    fun lockLocksOnScreenOffAndOnLeavingAndThePromptUnlocks() {
        val activity = app.activity
        // The keyguard reports a secure device before the lock switch is tapped.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // The power shadow is kept so the screen can be made dark and lit again below.
        val power = shadowOf(activity.getSystemService(PowerManager::class.java))
        app.nativeTools()
        compose.onNodeWithText("Запрашивать PIN или биометрию").performScrollTo().performClick()
        // The toggle is saved asynchronously; both the flag and an idle manager are awaited before
        // the lock paths are tested.
        app.waitFor { app.state.lockEnabled && !app.state.busy }
        // A zero delay is what makes leaving the app lock at once, which the last part of this
        // test relies on.
        assertEquals(0, app.state.lockDelaySeconds)

        // Screen off locks and stops the activity; no prompt is shown to a dark screen, and the
        // lit screen brings it back by itself.
        val scenario = compose.activityRule.scenario
        // The device is made non-interactive before the broadcast, so the app sees a dark screen
        // when it handles the screen-off event.
        power.setIsInteractive(false)
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.waitFor { app.state.locked && shown("Приложение заблокировано") }
        // CREATED is the stopped state, as after the screen goes off.
        scenario.moveToState(Lifecycle.State.CREATED)
        // No prompt may exist while the screen is dark.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        power.setIsInteractive(true)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Lighting the screen and resuming is enough; no tap is needed for the prompt to appear.
        app.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A failed prompt leaves the app locked with the reason; the dialog's button asks again.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Слишком много попыток")
        app.waitFor { shown("Слишком много попыток") }
        assertTrue(app.state.locked)
        // The unlock button of the lock screen must raise a new prompt.
        compose.onNodeWithText("Разблокировать").performClick()
        app.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitFor { !app.state.locked && !shown("Приложение заблокировано") }

        // With no delay, leaving the app locks at once.
        scenario.moveToState(Lifecycle.State.CREATED)
        // Locked right at the stop, with no wait, because the delay is zero.
        assertTrue(app.state.locked)
        scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitFor { !app.state.locked }
    }

    @Test
    fun profileWithBadHostIsRefusedAndGoodOneIsListedEditedAndDeleted() {
        app.nativeTools()
        // The editor is a dialog, so it has closed once no dialog node is left.
        val editorClosed = { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Добавить").performClick()
        field("Название").performTextInput("Офис")
        // A URL with a scheme is entered on purpose: the first save must be refused.
        field("Адрес сервера").performTextInput("https://office.example")
        field("Пароль SSH").performScrollTo().performTextInput("secret")
        compose.onNodeWithText("Сохранить").performClick()
        val reason = "Укажите IP-адрес или домен без пробелов и схемы https://"
        // The reason has to appear inside the dialog, so the editor stays open with what was
        // typed.
        app.waitFor { compose.onAllNodes(hasText(reason) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // A refused save must leave nothing stored.
        assertTrue(app.state.profiles.isEmpty())
        field("Адрес сервера").performTextReplacement("office.example")
        compose.onNodeWithText("Сохранить").performClick()
        app.waitFor(condition = editorClosed)
        // No port was entered, so the row shows the host with the default port 22.
        assertTrue(shown("Офис") && shown("office.example:22"))

        edit("Офис")
        field("Название").performTextReplacement("Дом")
        compose.onNodeWithText("Сохранить").performClick()
        app.waitFor(condition = editorClosed)
        // Renaming must replace the one profile, not add a second, so the list holds only the new
        // name.
        assertEquals(listOf("Дом"), app.state.profiles.map { it.name })
        assertTrue(shown("Дом") && !shown("Офис"))

        edit("Дом")
        // Deleting takes two steps: the editor's delete button, then the confirmation dialog's
        // button.
        compose.onNodeWithText("Удалить профиль").performScrollTo().performClick()
        compose.onNodeWithText("Удалить").performClick()
        app.waitFor { app.state.profiles.isEmpty() && shown("Серверов пока нет") }
    }

    @Test
    fun connectsToAgentAndPanelAsksAgainForChangedKeyAndLogoutForgetsLogins() {
        // Installs the agent on the test server so the standalone backend answers.
        TestServers.installAgent()
        app.nativeTools()
        val vault = app.manager.interfaceVault()
        // The first connection to this host shows the host-key dialog, which AppRule.connect
        // confirms.
        app.connect(TestServers.standaloneProfile())
        assertEquals("standalone", app.state.backend)
        // Confirming the dialog stored the real fingerprint for this host and port.
        assertEquals(TestServers.hostFingerprint, vault.fingerprint("127.0.0.1", TestServers.sshPort))
        assertTrue(shown("Подключён · standalone"))
        compose.onNodeWithText("Отключить").performClick()
        app.waitFor { app.state.connection == "disconnected" && !app.state.busy }

        // A different fingerprint is stored for the same host and port, so the next connection
        // meets a key that no longer matches.
        vault.trust("127.0.0.1", TestServers.sshPort, "SHA256:" + "A".repeat(43))
        val panel = TestServers.panelProfile()
        app.manager.saveProfile(panel)
        // Two profiles are now saved: the standalone one from above and the panel.
        app.waitFor { app.state.profiles.size == 2 && !app.state.busy }
        compose.onNodeWithText(panel.name).performScrollTo().performClick()
        app.waitFor { app.state.hostKey != null }
        // changed tells this case apart from a host that was never seen before.
        assertTrue(app.state.hostKey!!.changed)
        compose.onNodeWithText("Доверять новому ключу").performClick()
        app.waitFor { app.state.connection == "connected" }
        app.settle()
        assertEquals("panel", app.state.backend)
        // Trusting the new key replaces the stored fingerprint with the server's real one.
        assertEquals(TestServers.hostFingerprint, vault.fingerprint("127.0.0.1", TestServers.sshPort))

        // The button lies at the bottom, under the snackbar until it times out.
        compose.mainClock.advanceTimeBy(5_000)
        // Advancing the compose clock lets the snackbar time out; the notice must clear before the
        // button underneath can be hit.
        app.waitFor { app.state.notice == null }
        compose.onNodeWithText("Выйти и забыть сохранённые входы").performScrollTo().performClick()
        compose.onNodeWithText("Выйти").performClick()
        app.waitFor { app.state.connection == "disconnected" && !app.state.busy }
        // Logging out keeps both profiles but clears their saved logins, both in state and in the
        // vault.
        assertTrue(app.state.profiles.size == 2 && app.state.profiles.none { it.hasLogin })
        assertTrue(vault.profiles().none { it.hasLogin })
        assertFalse(shown("Вход сохранён"))
    }

    @Test
    fun panelWithTwoFactorAsksForTheCodeAndTheCodeLogsIn() {
        // The panel runs for the whole JVM, so two-factor is switched off again in finally,
        // whatever the outcome.
        TestServers.panelTwoFactor(true)
        try {
            app.nativeTools()
            tap(TestServers.panelProfile())
            app.waitFor { app.state.otpRequired && !app.state.busy }
            // TestServers.totp() supplies the code that is valid at this moment.
            field("Одноразовый код").performTextInput(TestServers.totp())
            compose.onNodeWithText("Подтвердить").performClick()
            app.waitFor { app.state.connection == "connected" }
            app.settle()
            assertEquals("panel", app.state.backend)
            assertFalse(app.state.otpRequired || shown("Одноразовый код"))
        } finally {
            TestServers.panelTwoFactor(false)
        }
    }

    @Test
    fun installsTheAgentFromTheAppWhereOnlySshAnswers() {
        // With the agent removed, only SSH answers on the server.
        TestServers.removeAgent()
        app.nativeTools()
        tap(TestServers.standaloneProfile())
        app.waitFor { app.state.agentMissing && !app.state.busy }
        // The connection stops at "ssh": SSH is up but there is no backend.
        assertEquals("ssh", app.state.connection)
        assertTrue(shown("SSH подключён, серверная служба не установлена"))
        // The install is reached from the overflow menu's tools screen and then confirmed.
        compose.onNodeWithText("Ещё").performClick()
        compose.onNodeWithText("Инструменты").performClick()
        compose.onNodeWithText("Установить серверную службу").performClick()
        compose.onNodeWithText("Выполнить").performClick()
        // An install takes longer than the usual 60-second wait, so 180 seconds are allowed.
        app.waitFor(180) { app.state.connection == "connected" && !app.state.busy }
        app.settle()
        assertEquals("standalone", app.state.backend)
        assertFalse(app.state.agentMissing)
        assertTrue(File("/var/lib/xray-manager/token").isFile)
    }
}
