package com.dallatix.lamborghini

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.dallatix.lamborghini.activity.HomeActivity
import com.dallatix.lamborghini.activity.SplashActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (surefire runs it only when named): starts the CMS
 * stand-in, then the app from its launcher activity, and goes on as a user would (OK on the size
 * dialog), printing what each screen shows and writing a PNG of each window to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {

    @Test
    fun run() {
        val server = TestSupport.startCms()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show("SplashActivity", splash.window.decorView)
        val sizeDialog = TestSupport.waitForButtonDialog()
        show("size dialog", sizeDialog.window!!.decorView)
        sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitForStart(splash, HomeActivity::class.java)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        show("HomeActivity", home.window.decorView)
        server.stop()
    }

    private fun show(name: String, root: View) {
        println("== $name: " + TestSupport.texts(root).joinToString(" | "))
        if (root.width == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/${name.replace(' ', '_')}.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   window: $file")
    }
}
