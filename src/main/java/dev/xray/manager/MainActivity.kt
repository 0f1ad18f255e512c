/*
 * Runs the app's single activity: a Compose screen driven by the manager's state, hidden behind an
 * undismissable lock dialog until the device owner authenticates. onCreate hardens the window,
 * gets the shared ManagerViewModel and a UnifiedSession built around it, and registers a
 * screen-off receiver. The lifecycle callbacks, the receiver and user interaction all report to
 * the manager. While the state is locked, onPostResume posts promptWhenVisible, which calls
 * authenticate, and every successful path ends in manager.unlock. saveDocument turns the
 * CreateDocument launcher's callback into a suspending call through a CompletableDeferred.
 */
package dev.xray.manager

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Base64
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : FragmentActivity() {
    /**
     * Assigned in onCreate; callbacks that check isInitialized do nothing until then.
     */
    lateinit var manager: ManagerViewModel
    lateinit var unified: UnifiedSession
    /**
     * Compose state, so the UI recomposes when it flips; it is kept across recreation through the
     * "nativeTools" bundle key.
     */
    var nativeTools by mutableStateOf(false)
    /**
     * Blocks a second prompt or credential screen while one is open; the biometric and credential
     * result callbacks clear it.
     */
    private var authenticating = false
    /**
     * Set by the caller that opens a file chooser; the picker answers it once and then drops it.
     */
    var fileCallback: ValueCallback<Array<Uri>>? = null
    val picker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        fileCallback = null
    }
    /**
     * Links the CreateDocument result to the suspended saveDocument; at most one save can be
     * pending.
     */
    private var saveRequest: CompletableDeferred<Uri?>? = null
    private val document = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri -> saveRequest?.complete(uri); saveRequest = null }
    /**
     * Only RESULT_OK unlocks; any other result just clears the flag and sets no error text.
     */
    private val credential = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> authenticating = false; if (result.resultCode == RESULT_OK) manager.unlock() }
    /**
     * Registered not exported in onCreate and unregistered in onDestroy.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { if (intent.action == Intent.ACTION_SCREEN_OFF) manager.screenOff() }
    }
    /**
     * Empty means no error; authenticate clears it at the start of each attempt.
     */
    var authenticationError by mutableStateOf("")
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Запрет скриншотов и записи экрана
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) window.setHideOverlayWindows(true)
        manager = ViewModelProvider(this)[ManagerViewModel::class.java]
        nativeTools = savedInstanceState?.getBoolean("nativeTools") ?: false
        // The unified interface is used exactly when native tools are off.
        manager.useUnifiedInterface(!nativeTools)
        // A custom factory is needed because UnifiedSession takes the application context and the
        // manager; the provider keeps the first instance, so recreation reuses it.
        unified = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                UnifiedSession(applicationContext, manager) as T
        })[UnifiedSession::class.java]
        ContextCompat.registerReceiver(this, screenReceiver,
            IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED)
        setContent {
            val state by manager.state.collectAsStateWithLifecycle()
            // Keyed on locked, so lockEffect restarts each time the lock state flips.
            LaunchedEffect(state.locked) {
                lockEffect(this@MainActivity, state)
            }
            CompositionLocalProvider(LocalUserInteraction provides manager::userInteraction) {
                mainContent(this@MainActivity, state)
            }
            if (state.locked) {
                // The dialog has its own window, so it gets the secure flag separately, and
                // neither back nor an outside tap can close it.
                Dialog(
                    onDismissRequest = {},
                    properties = DialogProperties(
                        dismissOnBackPress = false,
                        dismissOnClickOutside = false,
                        securePolicy = SecureFlagPolicy.SecureOn,
                        usePlatformDefaultWidth = false
                    )
                ) { lockDialogContent(this@MainActivity) }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("nativeTools", nativeTools)
        super.onSaveInstanceState(outState)
    }
    /**
     * Foreground is reported after super on start and before super on stop.
     */
    override fun onStart() { super.onStart(); if (::manager.isInitialized) manager.foreground(true) }
    override fun onStop() { if (::manager.isInitialized) manager.foreground(false); super.onStop() }
    // The lifecycle turns RESUMED only after onPostResume returns, so the prompt is asked on the next message.
    override fun onPostResume() { super.onPostResume(); window.decorView.post { if (manager.state.value.locked) promptWhenVisible() } }
    /**
     * Every touch or key seen by the activity counts as interaction for the manager.
     */
    override fun onUserInteraction() { super.onUserInteraction(); if (::manager.isInitialized) manager.userInteraction() }
    // Касания через перекрывающие окна отбрасываются (защита от tapjacking)
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The partially obscured flag exists only from API 29, so older versions test only full
        // obscuring; a touch carrying either flag yields a non-zero mask and is dropped by
        // returning false.
        val obscured = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED else 0) or
            MotionEvent.FLAG_WINDOW_IS_OBSCURED
        return if (event.flags and obscured != 0) false else super.dispatchTouchEvent(event)
    }
    override fun onDestroy() { unregisterReceiver(screenReceiver); super.onDestroy() }

    /**
     * Both limits are needed: 12,000,000 base64 characters can decode to about 9,000,000 bytes,
     * above the 8,000,000 byte cap. In the name, slashes, backslashes, CR and LF become
     * underscores and it is cut to 120 characters, so "a/b\nc" becomes "a_b_c".
     */
    suspend fun saveDocument(data: JSONObject) {
        val encoded = data.getString("bytes")
        require(encoded.length <= 12_000_000) { "Файл слишком большой" }
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        require(bytes.size <= 8_000_000) { "Файл слишком большой" }
        val safeName = data.optString("name", "server-manager-backup.json")
            .replace(Regex("""[/\\\r\n]"""), "_").take(120)
        val request = CompletableDeferred<Uri?>()
        // Checked before assigning, so a second call throws and leaves the pending request
        // untouched.
        check(saveRequest == null) { "Сначала завершите сохранение предыдущего файла" }
        saveRequest = request
        document.launch(safeName)
        try {
            // A null uri means the user cancelled, and the function returns quietly.
            val uri = request.await() ?: return
            // If the app locked while the picker was open, the write waits until the state is
            // unlocked again.
            manager.state.first { !it.locked }
            withContext(Dispatchers.IO) {
                // Mode "wt" truncates an existing file before writing.
                val stream = contentResolver.openOutputStream(uri, "wt")
                    ?: error("Не удалось сохранить выбранный файл")
                stream.use {
                    it.write(bytes)
                    it.flush()
                }
            }
        } finally {
            // The decoded bytes are zeroed whether the write succeeded, was cancelled or failed.
            bytes.fill(0)
            // The identity test clears only this call's request.
            if (saveRequest === request) saveRequest = null
        }
    }

    fun authenticate() {
        if (authenticating) return
        val keyguard = getSystemService(KeyguardManager::class.java)
        // Without a secure lock screen there is nothing to confirm, so only the error is shown.
        if (!keyguard.isDeviceSecure) {
            authenticationError = "На телефоне не настроен PIN или пароль блокировки."
            return
        }
        authenticating = true
        authenticationError = ""
        val biometricStatus = BiometricManager.from(this).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        // Before API 30 this prompt is built with strong biometrics only, so when those are
        // unusable the framework credential screen is opened directly.
        val useFrameworkCredential = Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
            biometricStatus != BiometricManager.BIOMETRIC_SUCCESS
        if (useFrameworkCredential) return launchCredential()

        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    authenticating = false; manager.unlock()
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    authenticating = false
                    // Below API 30 the negative button is labelled for PIN or password, so
                    // pressing it opens the credential screen; any other error is shown as text.
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    ) launchCredential()
                    else authenticationError = errString.toString()
                }
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Открыть Server Manager")
            .setSubtitle("Подтвердите доступ к серверам")
        // From API 30 one prompt accepts biometrics or the device credential; earlier versions
        // need a negative button when the credential is not allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        } else {
            info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText("PIN / пароль")
        }
        prompt.authenticate(info.build())
    }

    private fun launchCredential() {
        authenticating = true
        val intent = getSystemService(KeyguardManager::class.java)
            .createConfirmDeviceCredentialIntent(
                "Server Manager", "Подтвердите доступ к серверам"
            )
        // A null intent leaves nothing to wait for, so the flag is cleared at once.
        if (intent != null) credential.launch(intent) else authenticating = false
    }

    fun promptWhenVisible() {
        val keyguard = getSystemService(KeyguardManager::class.java)
        // Prompts only when resumed, secure, past the keyguard and with the screen on; otherwise
        // it waits for the next onPostResume.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            keyguard.isDeviceSecure && !keyguard.isDeviceLocked &&
            getSystemService(PowerManager::class.java).isInteractive
        ) authenticate()
    }
}
