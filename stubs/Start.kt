// The app's host under Robolectric: starts the stand-in server, points the app at it (where.server),
// lets Robolectric start WhereApp and MainActivity as a phone would, and saves the screen to
// target/start.png. Run by README's start command; not part of the tests.
package md.where.stub

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import java.io.File
import md.where.app.ui.MainActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Saves what [window] shows as a PNG. */
fun saveScreen(window: Window, file: File) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    companion object {
        private val server = StandInServer()
        @BeforeClass @JvmStatic fun up() { System.setProperty("where.server", server.start()) }
        @AfterClass @JvmStatic fun down() = server.close()
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        saveScreen(activity.window, File("target/start.png"))
        println("The app's screen is in target/start.png")
    }
}
