/*
 * Tests the settings screen opened from the title menu, whose rows are BaseRow items in a ListView
 * adapter. Helpers read the rows' titles and details, click a row by its title through
 * performItemClick, and read the url argument of the WebViewFragment that pages open in. Row
 * content depends on premium_option, the default Locale and the consent singleton's EEA and status
 * fields. Tests set these before opening a fresh screen, and reset puts the shared ones back after
 * each test.
 */
package com.dalvirio.surya.android.heartphotomaker

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import app.prefs.PrefsHelper
import app.util.WebViewFragment
import com.dalvirio.surya.android.heartphotomaker.gui.iab.IABActivity
import com.dalvirio.surya.android.heartphotomaker.gui.setting.BaseRow
import com.dalvirio.surya.android.heartphotomaker.gui.setting.SettingsActivity
import com.dalvirio.surya.android.heartphotomaker.testing.Screens
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locale = Locale.getDefault()

    /**
     * The default Locale and the ConsentInformation singleton are process-wide, so they are
     * restored after each test. Otherwise later tests would see a Japanese locale or EEA consent.
     */
    @After
    fun reset() {
        Locale.setDefault(locale)
        ConsentInformation.getInstance(app).isRequestLocationInEeaOrUnknown = false
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.UNKNOWN
    }

    /** The settings screen, from the title screen's menu. */
    private fun openSettings(): SettingsActivity {
        val title = Screens.title()
        shadowOf(title).clickMenuItem(R.id.action_appinfo)
        return Screens.open(title)
    }

    private fun list(settings: SettingsActivity) = settings.findViewById<ListView>(android.R.id.list)!!

    /**
     * Casts every adapter item to BaseRow, so an item of any other type would throw.
     */
    private fun rows(settings: SettingsActivity): List<BaseRow> = list(settings).adapter.let { a -> (0 until a.count).map { a.getItem(it) as BaseRow } }

    /**
     * Rows without a title are left out.
     */
    private fun titles(settings: SettingsActivity) = rows(settings).mapNotNull { it.title }

    /**
     * Uses the first row whose title matches; if none matches, position is -1. The row view is
     * built through the adapter so the click listener gets a real view. Idling lets the started
     * screen or fragment settle.
     */
    private fun click(settings: SettingsActivity, title: String) {
        val position = rows(settings).indexOfFirst { it.title == title }
        val list = list(settings)
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        Screens.idle()
    }

    /**
     * Pages open as a WebViewFragment in the content frame. The url is read from its arguments, so
     * the test does not depend on the WebView loading it.
     */
    private fun openedPage(settings: SettingsActivity): String {
        val page = settings.supportFragmentManager.findFragmentById(android.R.id.content) as WebViewFragment
        return page.requireArguments().getString("url")!!
    }

    @Test
    fun rowsOpenUpgradeShareAndTheDeveloperPages() {
        val settings = openSettings()
        assertEquals(listOf("Upgrade", "Share with friends", "Developer's apps", "Feedback", "Version", "Open-source licences", "Privacy policy", "Developer"), titles(settings))
        // The Version row shows the version on the right. The last row's bottom text matches the
        // remote config message checked in StartTest.
        assertEquals("2.3.78", rows(settings).first { it.title == "Version" }.rightDetail)
        assertEquals("Thank you for using SelvaTraMaker.\nEnjoy making pictures!", rows(settings).last().bottomDetail)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.adContainer)!!.visibility)

        click(settings, "Upgrade")
        assertEquals(IABActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // Share and Feedback start a chooser, and the actual intent is its EXTRA_INTENT.
        click(settings, "Share with friends")
        val share = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", share.type)
        assertEquals(app.getString(R.string.msg_share_to_friends), share.getStringExtra(Intent.EXTRA_TEXT))
        // Developer's apps opens a Play Store link, while Developer opens the web view.
        click(settings, "Developer's apps")
        assertEquals("play.google.com", shadowOf(settings).nextStartedActivity.data!!.host)
        click(settings, "Developer")
        assertEquals(Uri.parse("https://developer.example/"), Uri.parse(openedPage(settings)))
    }

    @Test
    fun feedbackMailCarriesVersionOsDeviceAndPurchase() {
        val settings = openSettings()
        click(settings, "Feedback")
        val mail = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", mail.type)
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body is passed as the failure message so a mismatch prints it whole. It starts with
        // version, OS and device lines and reports the purchase state.
        assertTrue(body, body.startsWith("Environment: app_version : 2.3.78\nOS : Android-35\ndevice : "))
        assertTrue(body, body.contains("purchase : false"))
    }

    @Test
    fun licencesTermsAndPrivacyOpenInTheWebView() {
        val settings = openSettings()
        // The default locale has no Terms of use row; it appears only under the Japanese locale
        // below.
        assertFalse(titles(settings).contains("Terms of use"))
        click(settings, "Open-source licences")
        assertEquals("file:///android_asset/library_notices.html", openedPage(settings))
        // Opening and closing the asset fails the test if the licence page is not bundled.
        app.assets.open("library_notices.html").close()
        // A mail link with no email app on the device does nothing.
        shadowOf(app).checkActivities(true)
        val page = settings.supportFragmentManager.findFragmentById(android.R.id.content)!!.requireView() as WebView
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "mailto:developer@example.com"))
        shadowOf(app).checkActivities(false)
        // Home pops the page back to the list rather than closing settings.
        shadowOf(settings).clickMenuItem(android.R.id.home)
        Screens.idle()
        assertFalse(settings.isFinishing)
        click(settings, "Privacy policy")
        assertEquals("https://developer.example/homepage/privacypolicy_en.html", openedPage(settings))

        // A screen opened under the Japanese locale gains the Terms of use row, which opens the
        // bundled terms asset.
        Locale.setDefault(Locale.JAPAN)
        val japanese = openSettings()
        click(japanese, "Terms of use")
        assertEquals("file:///android_asset/tos.html", openedPage(japanese))
    }

    @Test
    fun consentRowOnlyForNonPremiumInTheEea() {
        assertFalse(titles(openSettings()).contains("GDPR"))
        // A GDPR row appears only when the location is in the EEA or unknown, and it shows the
        // current consent status. The dialog's negative button switches consent to
        // non-personalized and refreshes the row.
        ConsentInformation.getInstance(app).isRequestLocationInEeaOrUnknown = true
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.PERSONALIZED
        val settings = openSettings()
        assertEquals("Personalized", rows(settings).first { it.title == "GDPR" }.rightDetail)
        click(settings, "GDPR")
        Screens.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Non Personalized", rows(settings).first { it.title == "GDPR" }.rightDetail)

        // premium_option removes the GDPR and Upgrade rows and the banner, even while EEA consent
        // is still set.
        PrefsHelper.putBoolean(app, "premium_option", true)
        val premium = openSettings()
        assertFalse(titles(premium).contains("GDPR"))
        assertFalse(titles(premium).contains("Upgrade"))
        assertEquals(View.GONE, premium.findViewById<View>(R.id.adContainer)!!.visibility)
    }
}
