package dev.xray.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManagerGlobal
import dev.xray.manager.stubs.AndroidKeyStoreStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches MainActivity under Robolectric, the app's host here, and
 * writes a PNG of each window to target/screens. With -Dstart.nativeTools=true it first sends the
 * page's {"op":"nativeTools"} request through the "AndroidHost" bridge, as the page would, and then
 * draws the native screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        // Robolectric has no AndroidKeyStore; the vault's key lives in this stand-in.
        AndroidKeyStoreStub.install()
        // Granted at install on a phone, since the manifest asks for it; Robolectric leaves it to the host.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.HIDE_OVERLAY_WINDOWS")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        if (System.getProperty("start.nativeTools") == "true") {
            // The finder of the tests' AppRule, which the start profile compiles alongside.
            val page = unifiedBrowser(activity.window.decorView)!!
            (shadowOf(page).getJavascriptInterface("AndroidHost") as UnifiedBrowser.Bridge).request(1, """{"op":"nativeTools"}""")
            idle()
        }
        val folder = File("target/screens").apply { deleteRecursively(); mkdirs() }
        WindowManagerGlobal.getInstance().windowViews.forEachIndexed { index, root ->
            val width = root.width.coerceAtLeast(1)
            val height = root.height.coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(folder, "window-$index.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Written ${File(folder, "window-$index.png").absolutePath} (${width}x$height)")
        }
    }

    private fun idle() {
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
    }
}
