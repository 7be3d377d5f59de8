package com.dalvirio.surya.android.heartphotomaker.testing

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityCreate
import com.dalvirio.surya.android.heartphotomaker.gui.ActivitySplash
import com.dalvirio.surya.android.heartphotomaker.gui.InitialSettingFragment
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityTitle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/** Moves through the app as the user and Android would. */
object Screens {
    fun idle() = ShadowLooper.idleMainLooper()

    /** From the launcher past the splash and the licence to the title screen. */
    fun title(): ActivityTitle {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // Advances the clock a second so that work the splash posts with a delay has run.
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
        // Unchecked: T must match the component's class, or a ClassCastException follows where the
        // result is used.
        val type = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    /** A new 3x3 heart picture, from the title screen's set-up dialog. */
    fun newPicture(): ActivityCreate {
        val title = title()
        title.findViewById<View>(R.id.button_start)!!.performClick()
        idle()
        val setUp = title.supportFragmentManager.findFragmentByTag(InitialSettingFragment.TAG) as InitialSettingFragment
        // The set-up dialog is pressed by reference, with its default choices, rather than
        // whichever dialog came last.
        press(DialogInterface.BUTTON_POSITIVE, setUp.dialog)
        return open(title)
    }

    fun tile(create: ActivityCreate, index: Int): View {
        val rows = create.findViewById<TableLayout>(R.id.buttonTableLayout)!!
        // The row count also serves as the column count, so the grid must be square: index 5 of a
        // 3x3 grid is row 1, column 2.
        return (rows.getChildAt(index / rows.childCount) as TableRow).getChildAt(index % rows.childCount)
    }

    /** Taps a tile of the create screen and picks an item of its popup menu. */
    fun choose(create: ActivityCreate, index: Int, title: String) {
        tile(create, index).performClick()
        val items = shadowOf(create.application).latestPopupWindow.contentView as ViewGroup
        (0 until items.childCount).map { items.getChildAt(it) }.first { (it as? TextView)?.text == title }.performClick()
        idle()
    }

    /** Android's answer to the permission request made last; an interrupted one comes back empty. */
    fun answerPermissionRequest(activity: Activity, result: Int, interrupted: Boolean = false) {
        val request = shadowOf(activity).lastRequestedPermission
        // As Activity.dispatchRequestPermissionsResult does: the request is over.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        val permissions = if (interrupted) arrayOf() else request.requestedPermissions
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        idle()
    }

    /** Runs the main looper until an AsyncTask's work in the background has come back. */
    fun waitFor(done: () -> Boolean) {
        // A wall-clock limit of 20 seconds; the sleep gives background threads time between idles.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Runs the block as on Android 9, where photos go to the SelvaTraMaker folder instead of MediaStore. */
    fun <T> beforeAndroid10(block: () -> T): T {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            return block()
        } finally {
            // Restored in finally so that a failing block does not leave later tests on Android 9.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Presses a button of the dialog shown last. */
    fun press(which: Int, dialog: Dialog? = dialog()) {
        // Other dialog kinds and null are ignored, but the looper still idles.
        when (dialog) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        idle()
    }
}
