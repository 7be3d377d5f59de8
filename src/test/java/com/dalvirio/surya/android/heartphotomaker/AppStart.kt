/*
 * Drives one app start on Robolectric. It builds and sets up the splash activity and advances the
 * main looper, then optionally clicks a button of the latest dialog. It then builds whatever
 * activity was started next. It prints the visible texts of that screen and of a dialog the screen
 * owns, and draws both into one PNG.
 */
package com.dalvirio.surya.android.heartphotomaker

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalvirio.surya.android.heartphotomaker.gui.ActivitySplash
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start on Robolectric, as Android would do it: MyApplication is created, the launcher
 * activity starts, the main looper runs past the splash, and a started activity is launched. Prints
 * the screen reached and saves it as target/screen.png. -Dlicence=agree or -Dlicence=disagree
 * presses that button of the licence dialog. Run by README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // Lets tasks posted with delays of up to one second run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val button = when (System.getProperty("licence")) {
            "agree" -> DialogInterface.BUTTON_POSITIVE
            "disagree" -> DialogInterface.BUTTON_NEGATIVE
            else -> null
        }
        // Without a dialog, or with one already closed, no button is pressed.
        val licence = ShadowDialog.getLatestDialog() as AlertDialog?
        if (button != null && licence != null && licence.isShowing) {
            licence.getButton(button).performClick()
            ShadowLooper.idleMainLooper()
        }
        // Only the first started activity is followed; nextStartedActivity returns null when none
        // was started.
        val next = shadowOf(activity).nextStartedActivity
        if (next != null) {
            // The class is looked up by name from the intent's component, and the intent itself is
            // passed so the activity sees its extras.
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup().get()
            ShadowLooper.idleMainLooper()
        }
        // Only a showing dialog owned by the current activity counts, so a dialog left over from
        // the splash is ignored.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.ownerActivity === activity }
        println("screen: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing: the app closes)" else ""}")
        texts(activity.window.decorView).forEach { println("  $it") }
        if (dialog != null) {
            println("dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        save(activity, dialog, File("target/screen.png"))
        println("saved target/screen.png")
    }

    /**
     * Walks the view tree depth first, collecting the non-blank texts of shown views; a WebView is
     * reported by its last loaded URL instead of its content.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is WebView -> listOf("[page ${shadowOf(view).lastLoadedUrl}]")
        view is TextView -> if (view.text.isNullOrBlank()) emptyList() else listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(activity: Activity, dialog: Dialog?, file: File) {
        val root = activity.window.decorView
        // The decor view must already have a size; createBitmap throws for a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let { d ->
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        // Creates the target folder if it is missing, relative to the working directory.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
