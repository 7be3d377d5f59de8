package com.dalvirio.surya.android.heartphotomaker

import android.content.DialogInterface
import android.os.Looper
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    private fun launchSplash(): ActivitySplash {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        return splash
    }

    @Test
    fun applicationStartsWithoutPlayStore() {
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SelvaTraMaker", Logger.tag)
        assertEquals("Thank you for using SelvaTraMaker.\nEnjoy making pictures!", RemoteConfigHelper.getMessage())
        assertEquals(0, RemoteConfigHelper.getForceUpdateVersion())
        assertFalse(PrefsHelper.getBoolean(app, "premium_option"))
        assertEquals("YOUR_AD_UNIT_ID", AdManager.adUnits[AppConstants.adPlacement])
        assertEquals("YOUR_STARTUP_AD_UNIT_ID", AdLoader.getInstance().requested[AppConstants.adPlacement])
    }

    @Test
    fun splashShowsNameAndVersionThenLicence() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        assertEquals(" SelvaTraMaker ", splash.findViewById<TextView>(R.id.textView_title)!!.text.toString())
        assertEquals(" Ver. 2.3.78 ", splash.findViewById<TextView>(R.id.textView_version)!!.text.toString())
        assertNull(splash.supportFragmentManager.findFragmentByTag("LicenseDialogFragment"))
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        val dialog = splash.supportFragmentManager.findFragmentByTag("LicenseDialogFragment") as LicenseDialogFragment
        assertFalse(dialog.isCancelable)
    }
}
