package top.valsatia.mantoudiary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README (`mvn -B test -Dtest=LaunchApp`), not part of the test run: the host
 * (Robolectric, with TestMantouApp pointing base_url at the backend stand-in) starts MainActivity as the
 * launcher does; the texts on screen are printed and all windows are drawn to target/screenshots/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun close() = closeLaunched()

    private fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }

    @Test fun start() {
        println("backend stand-in: ${TestMantouApp.backend.url}")
        launch().onActivity { a ->
            rule.waitForIdle()
            println("on screen: " + rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) })
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            for (root in WindowManagerGlobal.getInstance().windowViews) {
                val xy = IntArray(2).also { root.getLocationOnScreen(it) }
                canvas.save(); canvas.translate(xy[0].toFloat(), xy[1].toFloat()); root.draw(canvas); canvas.restore()
            }
            val f = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${f.absolutePath}")
        }
    }
}
