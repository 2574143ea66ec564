/*
 * The start (README): the host's part only. Under Robolectric, with the host setup of HostRunner, it
 * launches MainActivity through the app's manifest and its own FamilyApplication, prints what the screen
 * shows and writes target/screen.png. Run with: mvn -B test -Dtest=AppStart
 */
package ru.evrerex.familyvpn.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.evrerex.familyvpn.MainActivity

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        fun show(view: View) {
            val shown = (view as? TextView)?.run { text.ifEmpty { hint } }?.toString().orEmpty()
            if (view.isShown && shown.isNotEmpty()) println("| ${shown.replace("\n", " / ")}")
            if (view is ViewGroup) for (index in 0 until view.childCount) show(view.getChildAt(index))
        }
        show(screen)
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
