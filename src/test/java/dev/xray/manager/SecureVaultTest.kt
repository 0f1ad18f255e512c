/*
 * Checks what ManagerViewModel stores through SecureVault: profiles that survive a new model, no
 * plain passwords anywhere in the data directory, export and import with a password, and host keys
 * stored per host and port. Each test builds more than one model on the same Application, so a
 * later model reads what an earlier one wrote. The keystore stub is installed before every test.
 */
package dev.xray.manager

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.xray.manager.stubs.AndroidKeyStoreStub
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SecureVaultTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val kept = ServerProfile(id = "kept", name = "Kept", host = "127.0.0.1", password = "kept-password-1")
    /**
     * rememberLogin is false for this profile, so after a reload it should come back as
     * withoutLogin().
     */
    private val unsaved = ServerProfile(id = "unsaved", name = "Unsaved", host = "localhost", password = "unsaved-password-2", rememberLogin = false)

    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    // Operations run on the IO dispatcher and finish on the main looper.
    private fun ManagerViewModel.await(done: (ManagerState) -> Boolean): ManagerState {
        // At most 1000 rounds with 10 ms sleeps, so roughly ten seconds plus the time spent idling
        // the looper.
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Returns only when the manager is idle and the condition holds, so an intermediate
            // state does not count.
            if (!state.value.busy && done(state.value)) return state.value
            Thread.sleep(10)
        }
        throw AssertionError("operation did not finish: ${state.value}")
    }

    private fun ManagerViewModel.import(text: String, password: String) =
        dispatch("importProfiles", JSONObject().put("text", text).put("password", password).toString())

    @Test
    fun profilesOutliveTheModelWithNoPasswordInClear() {
        ManagerViewModel(app).run {
            saveProfile(kept)
            saveProfile(unsaved)
            await { it.profiles.size == 2 }
        }
        assertEquals(listOf(kept, unsaved.withoutLogin()), ManagerViewModel(app).state.value.profiles)
        // ISO-8859-1 maps every byte to one character, so binary files can be searched for plain
        // text.
        val written = app.dataDir.walk().filter(File::isFile).map { it.readBytes().toString(Charsets.ISO_8859_1) }.toList()
        assertTrue(written.isNotEmpty())
        // Neither password may appear in any stored file.
        assertFalse(written.any { it.contains("kept-password") || it.contains("unsaved-password") })
    }

    @Test
    fun exportThenImportRestoresProfilesAndRefusesWrongPassword() {
        val model = ManagerViewModel(app)
        model.saveProfile(kept)
        model.dispatch("exportProfiles", JSONObject().put("password", "export-password").toString())
        val exported = model.await { it.exportedProfiles.isNotEmpty() }.exportedProfiles
        model.removeProfile(kept.id)
        model.await { it.profiles.isEmpty() }

        model.import(exported, "wrong-password")
        // A wrong password gives this error and leaves the profile list empty.
        assertEquals("Неверный пароль или файл профилей повреждён", model.await { it.error != null }.error)
        assertEquals(emptyList<ServerProfile>(), model.state.value.profiles)
        model.import(exported, "export-password")
        assertEquals(listOf(kept), model.await { it.profiles.isNotEmpty() }.profiles)
        // A new model sees the imported profile, so the import was stored, not only shown.
        assertEquals(listOf(kept), ManagerViewModel(app).state.value.profiles)
    }

    @Test
    fun hostKeysAreTrustedPerHostAndPort() {
        // The key is trusted through one model and read through another.
        ManagerViewModel(app).interfaceVault().trust("127.0.0.1", 22, "SHA256:first")
        val vault = ManagerViewModel(app).interfaceVault()
        assertEquals("SHA256:first", vault.fingerprint("127.0.0.1", 22))
        // The same address on another port, or under another host name, has no key.
        assertNull(vault.fingerprint("127.0.0.1", 2222))
        assertNull(vault.fingerprint("localhost", 22))
    }
}
