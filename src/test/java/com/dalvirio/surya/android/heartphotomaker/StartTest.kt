/*
 * Covers app start: the application's defaults, the splash screen, its licence dialog and the
 * title screen. The splash shows its name and version at once. After a delay, which tests pass by
 * running the main looper one second ahead, it either shows a non-cancelable LicenseDialogFragment
 * or, once agreement is stored, starts ActivityTitle. The dialog's answer is stored through
 * PrefsHelper and decides every later launch.
 */
package com.dalvirio.surya.android.heartphotomaker

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import ads.AdLoader
import ads.AdManager
import app.config.AppConstants
import app.prefs.PrefsHelper
import app.selvatra.LicenseDialogFragment
import app.selvatra.RemoteConfigHelper
import app.util.Logger
import com.dalvirio.surya.android.heartphotomaker.gui.ActivitySplash
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityTitle
import com.dalvirio.surya.android.heartphotomaker.gui.TitleFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Builds the splash through onResume, then runs the main looper one second ahead, past the
     * delay before the dialog or the title start.
     */
    private fun launchSplash(): ActivitySplash {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return splash
    }

    @Test
    fun applicationStartsWithoutPlayStore() {
        // Idles first, so anything queued on the main looper during start-up has run before the
        // defaults are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SelvaTraMaker", Logger.tag)
        assertEquals("Thank you for using SelvaTraMaker.\nEnjoy making pictures!", RemoteConfigHelper.getMessage())
        assertEquals(0, RemoteConfigHelper.getForceUpdateVersion())
        assertFalse(PrefsHelper.getBoolean(app, "premium_option"))
        // The ad unit for AppConstants.adPlacement is set in AdManager and also requested from
        // AdLoader at start.
        assertEquals("YOUR_AD_UNIT_ID", AdManager.adUnits[AppConstants.adPlacement])
        assertEquals("YOUR_STARTUP_AD_UNIT_ID", AdLoader.getInstance().requested[AppConstants.adPlacement])
    }

    @Test
    fun splashShowsNameAndVersionThenLicence() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // Title and version are padded with a space on each side.
        assertEquals(" SelvaTraMaker ", splash.findViewById<TextView>(R.id.textView_title)!!.text.toString())
        assertEquals(" Ver. 2.3.78 ", splash.findViewById<TextView>(R.id.textView_version)!!.text.toString())
        // The licence fragment appears only after the delay. It cannot be cancelled, so one of its
        // buttons must be pressed.
        assertNull(splash.supportFragmentManager.findFragmentByTag("LicenseDialogFragment"))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val licence = splash.supportFragmentManager.findFragmentByTag("LicenseDialogFragment") as LicenseDialogFragment
        assertFalse(licence.isCancelable)
        // Its WebView loads the terms asset, and opening that asset checks that it is bundled.
        val page = licence.dialog!!.findViewById<WebView>(R.id.webView)
        assertEquals("file:///android_asset/tos.html", shadowOf(page).lastLoadedUrl)
        app.assets.open("tos.html").close()
    }

    @Test
    fun agreeingOpensTitleAndIsRemembered() {
        val splash = launchSplash()
        pressLicenceButton(DialogInterface.BUTTON_POSITIVE)
        // Agreeing stores the choice, starts the title screen and finishes the splash. A second
        // launch then skips the dialog and goes straight to the title.
        assertTrue(PrefsHelper.isAgreed(app))
        assertEquals(ActivityTitle::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        val again = launchSplash()
        assertNull(again.supportFragmentManager.findFragmentByTag("LicenseDialogFragment"))
        assertEquals(ActivityTitle::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun disagreeingClosesTheApp() {
        val splash = launchSplash()
        pressLicenceButton(DialogInterface.BUTTON_NEGATIVE)
        // Disagreeing stores nothing, starts no screen and finishes the splash.
        assertFalse(PrefsHelper.isAgreed(app))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun leavingOrTurningDuringTheSplashGoesOnOnce() {
        // The splash is stopped and its state saved before the delay ends. The delayed step runs
        // while it is stopped, yet after restart and resume the licence dialog is showing.
        val home = Robolectric.buildActivity(ActivitySplash::class.java).setup().pause().stop().saveInstanceState(Bundle())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        home.restart().resume()
        val licence = home.get().supportFragmentManager.findFragmentByTag("LicenseDialogFragment") as LicenseDialogFragment
        assertTrue(licence.dialog!!.isShowing)

        PrefsHelper.setAgreed(app, true)
        // With agreement stored, the splash is recreated before the delay. Starts are read from
        // the application so that both instances count, and exactly one title start may be
        // recorded.
        Robolectric.buildActivity(ActivitySplash::class.java).setup().recreate()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(ActivityTitle::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun titleScreenShowsTitleFragment() {
        val title = Robolectric.buildActivity(ActivityTitle::class.java).setup().get()
        // The title fragment must be resumed and placed directly in fragmentContainer.
        val fragment = title.supportFragmentManager.findFragmentByTag(TitleFragment.TAG) as TitleFragment
        assertTrue(fragment.isResumed)
        assertEquals(R.id.fragmentContainer, (fragment.requireView().parent as View).id)
    }

    /**
     * Presses a button of the latest dialog, which must be an AlertDialog, then idles so the
     * click's follow-up work runs.
     */
    private fun pressLicenceButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }
}
