/*
 * Hosts a bundled manager page in a WebView and lets that page call native code through a
 * JavaScript bridge named AndroidHost. Each resource request is routed through localResource,
 * which serves three packaged assets and answers anything else with an empty 403. The page sends
 * JSON requests with a numeric id. Each request waits until the manager is unlocked, is handled
 * here or forwarded to the session, and its JSON result goes back through window.managerResolve
 * with the same id. The disposed and trusted flags are shared by the bridge and the clients, and
 * once either changes the bridge stops replying.
 */
package dev.xray.manager

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.PersistableBundle
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.io.ByteArrayInputStream

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

import org.json.JSONObject

class UnifiedBrowser(
    private val activity: FragmentActivity,
    private val manager: ManagerViewModel,
    private val session: UnifiedSession,
    private val chooseFile: (
        ValueCallback<Array<Uri>>,
        WebChromeClient.FileChooserParams
    ) -> Unit,
    private val saveFile: suspend (JSONObject) -> Unit,
    private val nativeTools: () -> Unit
) : WebView(activity) {
    /**
     * Set only by release, and checked both before and after the suspended wait because a request
     * can resume after the view is destroyed.
     */
    private var disposed = false
    /**
     * Starts true and only ever turns false, in onPageStarted for a URL other than HOME or in
     * release.
     */
    private var trusted = true
    /**
     * Forwards the activity's pause and resume to the WebView, so page work pauses and resumes
     * with the screen.
     */
    private val visibility = object : DefaultLifecycleObserver {
        override fun onPause(owner: LifecycleOwner) = this@UnifiedBrowser.onPause()
        override fun onResume(owner: LifecycleOwner) = this@UnifiedBrowser.onResume()
    }

    /**
     * These methods are called by WebView off the main thread, so work is posted to the UI thread
     * or launched in the activity's lifecycle scope.
     */
    inner class Bridge {
        @JavascriptInterface
        fun interaction() = activity.runOnUiThread {
            if (!disposed && trusted) manager.userInteraction()
        }

        @JavascriptInterface
        fun request(id: Int, body: String) {
            // Ids below 1, bodies over 12,000,000 characters, or a released or untrusted view are
            // dropped with no reply, so the page never gets a resolve for that id.
            if (id < 1 || body.length > 12_000_000 || disposed || !trusted) return
            activity.lifecycleScope.launch {
                // Requests are held back while the manager is locked
                manager.state.first { !it.locked }
                // The view may have been released, or a different page started, during the wait.
                if (disposed || !trusted) return@launch
                val response = try {
                    val request = JSONObject(body)
                    // Ops other than the three handled here, including a missing op, are passed to
                    // session.request, whose JSON becomes the reply.
                    when (request.optString("op")) {
                        "nativeTools" -> {
                            // The session's connection is closed before control passes to the
                            // native tools callback.
                            session.closeConnection()
                            nativeTools()
                            JSONObject()
                        }
                        "clipboard" -> {
                            val text = request.getString("text")
                            // Text over 4,000,000 characters fails require, lands in the catch,
                            // and is answered as an error.
                            require(text.length <= 4_000_000)
                            val clip = ClipData.newPlainText("Server Manager", text)
                            // On API 33 and up the clip is marked sensitive so the system
                            // clipboard preview hides it.
                            if (Build.VERSION.SDK_INT >= 33) {
                                clip.description.extras = PersistableBundle().apply {
                                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                                }
                            }
                            activity.getSystemService(ClipboardManager::class.java)
                                .setPrimaryClip(clip)
                            JSONObject()
                        }
                        "saveFile" -> {
                            saveFile(request)
                            JSONObject()
                        }
                        else -> session.request(request)
                    }
                } catch (e: Exception) {
                    // Any exception, such as unparsable JSON or a missing text field, becomes an
                    // error object, with a fixed fallback text when the exception has no message.
                    JSONObject().put("error", e.message ?: "Не удалось выполнить операцию Android")
                }
                if (!disposed && trusted) {
                    // The response is serialized and then quoted as a JavaScript string, so an
                    // empty result runs as window.managerResolve(7,"{}") for id 7.
                    evaluateJavascript(
                        "window.managerResolve($id," + JSONObject.quote(response.toString()) + ");",
                        null
                    )
                }
            }
        }
    }

    init {
        activity.lifecycle.addObserver(visibility)
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(false)
            setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
            saveFormData = false
        }
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        filterTouchesWhenObscured = true
        // This static call applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false)
        addJavascriptInterface(Bridge(), "AndroidHost")
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // Returning true means the app will answer the callback itself; chooseFile is
                // responsible for invoking it.
                chooseFile(callback, params)
                return true
            }

            // Each permission the page asks for, such as camera or microphone, is refused.
            override fun onPermissionRequest(request: PermissionRequest) = request.deny()
        }
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse = localResource(request.url)

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // HOME loads in place; other main-frame http, https and tg links go to an external
                // app, and true keeps the WebView from following them. runCatching drops the error
                // when no app can open the link.
                if (request.url.toString() == HOME) return false
                if (
                    request.isForMainFrame &&
                    request.url.scheme in setOf("https", "http", "tg")
                ) {
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Any page other than the bundled manager loses access to the bridge
                if (url != HOME) {
                    trusted = false
                    // The trusted flag also blocks calls that still reach the Bridge object after
                    // the interface is removed.
                    removeJavascriptInterface("AndroidHost")
                }
            }
        }
        // This load is answered by shouldInterceptRequest from manager-ui/index.html.
        loadUrl(HOME)
    }

    private fun localResource(uri: Uri): WebResourceResponse {
        val asset = (if (
            uri.scheme == "https" &&
            uri.host == "appassets.androidplatform.net" &&
            uri.port in setOf(-1, 443) &&
            uri.query == null
        ) {
            when (uri.path) {
                "/manager/index.html" -> "manager-ui/index.html"
                "/manager/app.js" -> "manager-ui/app.js"
                "/manager/android.js" -> "manager-ui/android.js"
                else -> null
            }
        } else {
            null
        }) ?: return WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Forbidden",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0))
        )
        // The content type follows the extension: .html gives text/html, anything else JavaScript.
        // The policy header allows scripts only from the same origin, inline styles and data or
        // blob images, and no-store keeps the response out of the cache.
        return WebResourceResponse(
            if (asset.endsWith(".html")) "text/html" else "application/javascript",
            "UTF-8",
            200,
            "OK",
            mapOf(
                "Content-Security-Policy" to
                    "default-src 'none'; script-src 'self'; style-src 'unsafe-inline'; " +
                    "connect-src blob:; img-src data: blob:; frame-src 'none'; " +
                    "worker-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'",
                "Cache-Control" to "no-store"
            ),
            activity.assets.open(asset)
        )
    }

    /**
     * The flags are set first so pending bridge coroutines skip evaluateJavascript. Then the
     * observer and interface are removed before destroy.
     */
    fun release() {
        disposed = true
        trusted = false
        activity.lifecycle.removeObserver(visibility)
        removeJavascriptInterface("AndroidHost")
        stopLoading()
        webChromeClient = null
        destroy()
    }

    companion object {
        const val HOME = "https://appassets.androidplatform.net/manager/index.html"
    }
}
