package com.dalvirio.surya.android.heartphotomaker.testing

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import com.dalvirio.surya.android.heartphotomaker.gui.ActivitySplash
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityTitle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Moves through the app as the user and Android would. */
object Screens {
    fun idle() = ShadowLooper.idleMainLooper()

    /** From the launcher past the splash and the licence to the title screen. */
    fun title(): ActivityTitle {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        if (splash.supportFragmentManager.findFragmentByTag("LicenseDialogFragment") != null) {
            press(DialogInterface.BUTTON_POSITIVE)
        }
        return open(splash)
    }

    /** Launches the activity that `from` started last. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(from: Activity): T = open(shadowOf(from).nextStartedActivity)

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T {
        val type = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Presses a button of the dialog shown last. */
    fun press(which: Int, dialog: Dialog? = dialog()) {
        when (dialog) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        idle()
    }
}
