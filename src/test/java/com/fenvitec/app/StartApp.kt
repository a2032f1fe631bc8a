package com.fenvitec.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric against the backend stand-in (`mvn -q test -Dtest=StartApp`),
 * saves its first screen as target/screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {
    @get:Rule val app = AppRule()

    @Test fun start() {
        val ui = app.compose
        ui.waitFor("consent-accept")
        ui.waitForIdle()
        val root = ui.activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        ui.runOnUiThread { root.draw(Canvas(bmp)) }
        val f = File("target/screen.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${f.absolutePath}")
        ui.texts().forEach { println(it) }
    }
}
