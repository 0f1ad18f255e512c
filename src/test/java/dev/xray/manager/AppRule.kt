package dev.xray.manager

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dev.xray.manager.stubs.AndroidKeyStoreStub
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity as a phone starts it, with what the phone would hold: the AndroidKeyStore stand-in
 * and the install-time permission. [nativeTools] leaves the unified page the way the page does.
 */
class AppRule : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val activity: MainActivity get() = compose.activity
    val manager: ManagerViewModel get() = activity.manager
    val state: ManagerState get() = manager.state.value

    override fun apply(base: Statement, description: Description): Statement = RuleChain.outerRule { inner, _ ->
        object : Statement() {
            override fun evaluate() {
                AndroidKeyStoreStub.install()
                shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
                // The default view-model factory is a static that keeps the first Application it
                // was given, and Robolectric keeps statics between tests: without this each test's
                // manager would open the vault of an earlier test's application.
                val instanceField = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }
                instanceField.set(null, null)
                try { inner.evaluate() } finally { instanceField.set(null, null) }
            }
        }
    }.around(compose).apply(base, description)

    /** The page's {"op":"nativeTools"} request, sent through the bridge that UnifiedBrowser registers. */
    fun nativeTools() {
        val page = unifiedBrowser(activity.window.decorView)!!
        val bridge = shadowOf(page).getJavascriptInterface("AndroidHost") as UnifiedBrowser.Bridge
        bridge.request(1, """{"op":"nativeTools"}""")
        waitFor { activity.nativeTools }
    }

    /** Waits for background work (SSH, HTTP) while the main looper runs. */
    fun waitFor(seconds: Long = 60, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Не дождались; состояние: ${state.copy(profiles = emptyList())}" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /** Waits until no operation runs and fails on the error it left. */
    fun settle() {
        waitFor { !state.busy }
        check(state.error == null) { "Ошибка: ${state.error}" }
    }

    /**
     * Saves the profile and connects from its row on the servers page, trusting the host key in the
     * dialog that the first connection shows.
     */
    fun connect(profile: ServerProfile) {
        manager.saveProfile(profile)
        waitFor { state.profiles.any { it.id == profile.id } }
        compose.onNodeWithText(profile.name).performClick()
        waitFor { state.hostKey != null || state.connection == "connected" || state.error != null }
        if (state.hostKey != null) compose.onNodeWithText("Подтвердить").performClick()
        waitFor { state.connection == "connected" || state.error != null }
        settle()
    }
}

/** The unified interface's WebView in a window's views, if it is shown. */
fun unifiedBrowser(view: View): UnifiedBrowser? = when (view) {
    is UnifiedBrowser -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { unifiedBrowser(view.getChildAt(it)) }
    else -> null
}
