/*
 * Drives the title screen through Robolectric, reaching it via Screens.title and checking what
 * each action starts or shows. The set-up dialog is covered through its symbol and cell-count
 * spinners, the guide files they write, and the ActivityCreate intent they produce. Other tests
 * cover the continue button and the gallery thumbnail, the options menu, the exit and update
 * dialogs, and the consent form. A "premium_option" preference turns off the exit dialog, the grid
 * limit and the consent form. The consent singleton's state is put back after each test.
 */
package com.dalvirio.surya.android.heartphotomaker

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import app.prefs.PrefsHelper
import app.selvatra.ConsentManager
import app.selvatra.ImageFileUtils
import app.util.AlertDialogFragment
import app.util.ImageItem
import app.util.UpdateChecker
import com.dalvirio.surya.android.heartphotomaker.gallery.ActivityMyGallery
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityCreate
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityTitle
import com.dalvirio.surya.android.heartphotomaker.gui.HandDrawDialog
import com.dalvirio.surya.android.heartphotomaker.gui.InitialSettingFragment
import com.dalvirio.surya.android.heartphotomaker.gui.SymbolInputDialog
import com.dalvirio.surya.android.heartphotomaker.gui.iab.IABActivity
import com.dalvirio.surya.android.heartphotomaker.gui.setting.SettingsActivity
import com.dalvirio.surya.android.heartphotomaker.model.ImageInfo2
import com.dalvirio.surya.android.heartphotomaker.testing.FakeMediaStore
import com.dalvirio.surya.android.heartphotomaker.testing.Screens
import com.dalvirio.surya.android.heartphotomaker.widget.HandDrawView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class TitleTest {
    /**
     * Used for preferences, resources and file paths; preferences written here are seen by every
     * title screen a test opens after that.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * ConsentInformation hands out one shared instance whose fields are static state, so an EEA
     * flag or status set by one test would otherwise carry into the next.
     */
    @After
    fun resetConsent() {
        ConsentInformation.getInstance(app).isRequestLocationInEeaOrUnknown = false
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.UNKNOWN
    }

    /**
     * Idling after the click lets the fragment transaction commit, so the lookup by
     * InitialSettingFragment.TAG finds the dialog.
     */
    private fun openSetUp(title: ActivityTitle): InitialSettingFragment {
        title.findViewById<View>(R.id.button_start)!!.performClick()
        Screens.idle()
        return title.supportFragmentManager.findFragmentByTag(InitialSettingFragment.TAG) as InitialSettingFragment
    }

    /**
     * Idling runs the selection work that the spinner queues on the main looper, such as a
     * symbol's child dialog or a refused grid choice.
     */
    private fun select(setUp: InitialSettingFragment, spinnerId: Int, position: Int) {
        setUp.dialog!!.findViewById<Spinner>(spinnerId).setSelection(position)
        Screens.idle()
    }

    /**
     * Passes the set-up dialog itself, because a child dialog such as SymbolInputDialog may be the
     * last one shown. Pressing its positive button must start ActivityCreate.
     */
    private fun startCreate(title: ActivityTitle, setUp: InitialSettingFragment): Intent {
        Screens.press(DialogInterface.BUTTON_POSITIVE, setUp.dialog)
        val intent = shadowOf(title).nextStartedActivity
        assertEquals(ActivityCreate::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun startCutsTheGuideIntoCellsForANewPicture() {
        val title = Screens.title()
        val setUp = openSetUp(title)
        val symbols = setUp.dialog!!.findViewById<Spinner>(R.id.spinner_symbol)
        // The symbol spinner lists the symbols string array in the same order, and the cell-count
        // spinner has eight entries.
        assertEquals(app.resources.getStringArray(R.array.symbols).toList(), (0 until symbols.count).map { symbols.getItemAtPosition(it) })
        assertEquals(8, setUp.dialog!!.findViewById<Spinner>(R.id.spinner_cellCount).count)
        select(setUp, R.id.spinner_symbol, 1)
        select(setUp, R.id.spinner_cellCount, 1)

        val intent = startCreate(title, setUp)
        assertTrue(intent.getBooleanExtra("create_new", false))
        val info = intent.getSerializableExtra("image_info") as ImageInfo2
        // Cell-count position 1 gives cell 4, a 4x4 grid, so the loop below expects 16 cell files
        // numbered 0 to 15.
        assertEquals(4, info.cell)
        assertEquals(ImageInfo2.GuideType.Star, info.guideType)
        for (i in 0 until 16) {
            assertTrue(app.getFileStreamPath(info.getFilename(i)).exists())
        }
    }

    @Test
    fun gridsAbove4x4NeedPremium() {
        val title = Screens.title()
        val setUp = openSetUp(title)
        select(setUp, R.id.spinner_cellCount, 5)
        assertEquals(0, setUp.dialog!!.findViewById<Spinner>(R.id.spinner_cellCount).selectedItemPosition)
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(IABActivity::class.java.name, shadowOf(title).nextStartedActivity.component!!.className)

        PrefsHelper.putBoolean(app, "premium_option", true)
        val premiumSetUp = openSetUp(Screens.title())
        select(premiumSetUp, R.id.spinner_cellCount, 5)
        assertEquals(5, premiumSetUp.dialog!!.findViewById<Spinner>(R.id.spinner_cellCount).selectedItemPosition)
    }

    @Test
    fun textSymbolBecomesTheGuide() {
        val title = Screens.title()
        val setUp = openSetUp(title)
        select(setUp, R.id.spinner_symbol, 3)
        // Symbol position 3 opens SymbolInputDialog. Confirming it with no text writes no
        // "image_file_" guide.
        val input = setUp.childFragmentManager.findFragmentByTag(SymbolInputDialog.TAG) as SymbolInputDialog
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(app.getFileStreamPath("image_file_").exists())

        // A spinner reports no selection when the same position is chosen again, so it moves to 0
        // before going back to 3 to reopen the input dialog.
        select(setUp, R.id.spinner_symbol, 0)
        select(setUp, R.id.spinner_symbol, 3)
        (setUp.childFragmentManager.findFragmentByTag(SymbolInputDialog.TAG) as SymbolInputDialog)
            .dialog!!.findViewById<EditText>(R.id.editText).setText("A")
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.getFileStreamPath("image_file_").exists())

        // Once a text guide exists, the new picture is of type SelfMade and its guide file is in
        // app storage.
        val info = startCreate(title, setUp).getSerializableExtra("image_info") as ImageInfo2
        assertEquals(ImageInfo2.GuideType.SelfMade, info.guideType)
        assertTrue(app.getFileStreamPath(info.guideFilename).exists())
        assertNotNull(input)
        // A guide copy that fails on a full disk is no success.
        assertThrows(IOException::class.java) { ImageFileUtils.copyFile(app.getFileStreamPath(info.guideFilename), "/dev/full") }
    }

    @Test
    fun handDrawingBecomesTheGuide() {
        val title = Screens.title()
        val setUp = openSetUp(title)
        // Position 4 opens HandDrawDialog. A stroke adds one path, reset clears it, and a second
        // stroke gives the picture to be saved.
        select(setUp, R.id.spinner_symbol, 4)
        val draw = setUp.childFragmentManager.findFragmentByTag(HandDrawDialog.TAG) as HandDrawDialog
        val view = draw.dialog!!.findViewById<HandDrawView>(R.id.handDrawView)
        stroke(view)
        assertEquals(1, view.paths.size)
        draw.dialog!!.findViewById<View>(R.id.button_reset).performClick()
        assertEquals(0, view.paths.size)
        stroke(view)
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        val saved = android.graphics.BitmapFactory.decodeFile(app.getFileStreamPath("image_file_").absolutePath)
        // The drawing is decoded from "image_file_" to check that a real bitmap was written.
        assertEquals(300, saved.width)

        val info = startCreate(title, setUp).getSerializableExtra("image_info") as ImageInfo2
        assertEquals(ImageInfo2.GuideType.HandWrite, info.guideType)
    }

    /**
     * Sends one down, move and up gesture (10,10 to 50,60 to 90,90, at t, t+10 and t+20 ms), which
     * the view records as a single path.
     */
    private fun stroke(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50f, 60f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90f, 90f, 0))
    }

    @Test
    fun continueOpensTheSavedPicture() {
        // With no saved picture the continue button stays hidden.
        assertEquals(View.GONE, Screens.title().findViewById<View>(R.id.button_continue)!!.visibility)

        // Nine cell names with cell 3 make a complete 3x3 picture. Once it is saved, the next
        // title screen shows continue, and continue reopens that picture with create_new false.
        ImageInfo2.save(app, ImageInfo2(arrayOf("a", "b", "c", "d", "e", "f", "g", "h", "i"), 3, ImageInfo2.GuideType.Heart, null))
        val title = Screens.title()
        val button = title.findViewById<View>(R.id.button_continue)!!
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val intent = shadowOf(title).nextStartedActivity
        assertEquals(ActivityCreate::class.java.name, intent.component!!.className)
        assertFalse(intent.getBooleanExtra("create_new", true))
        assertEquals(3, (intent.getSerializableExtra("image_info") as ImageInfo2).cell)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thumbnailShowsTheNewestPhotoAndOpensTheGallery() {
        // With an empty store no newest photo exists, so the thumbnail container is hidden.
        FakeMediaStore.install()
        val empty = Screens.title()
        assertEquals(View.GONE, empty.findViewById<View>(R.id.thumbnailContainer)!!.visibility)

        val photo = File(app.cacheDir, "photo.jpg")
        ImageFileUtils.saveJpeg(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), photo.absolutePath, 90)
        // The 40x40 JPEG goes into the store through ImageItem.saveImage. A title screen opened
        // after that shows it as the thumbnail and opens ActivityMyGallery on a tap.
        ImageItem.saveImage(app, Uri.fromFile(photo), "heart_1.jpg", ImageItem.MimeType.Jpeg)
        val title = Screens.title()
        assertEquals(View.VISIBLE, title.findViewById<View>(R.id.thumbnailContainer)!!.visibility)
        assertNotNull(title.findViewById<ImageView>(R.id.imageView_thumbnail)!!.drawable)
        title.findViewById<View>(R.id.button_thumbnail)!!.performClick()
        assertEquals(ActivityMyGallery::class.java.name, shadowOf(title).nextStartedActivity.component!!.className)

        ImageInfo2.save(app, ImageInfo2(arrayOf("a", "b", "c", "d", "e", "f", "g", "h", "i"), 3, ImageInfo2.GuideType.Heart, null))
        title.findViewById<View>(R.id.button_continue)!!.performClick()
        // Continue starts ActivityCreate for a result. Returning RESULT_OK to it gives the
        // thumbnail container an animation.
        shadowOf(title).receiveResult(shadowOf(title).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertNotNull(title.findViewById<View>(R.id.thumbnailContainer)!!.animation)
    }

    @Test
    fun menuOpensSettingsInstagramAndTwitter() {
        val title = Screens.title()
        val menu = shadowOf(title).optionsMenu
        // The search item stays hidden unless "com.twitter.android" is installed. Installing it
        // and opening a new title screen makes the item visible.
        assertFalse(menu.findItem(R.id.action_twitter).isVisible)
        shadowOf(title).clickMenuItem(R.id.action_appinfo)
        assertEquals(SettingsActivity::class.java.name, shadowOf(title).nextStartedActivity.component!!.className)
        shadowOf(title).clickMenuItem(R.id.action_instagram)
        val instagram = shadowOf(title).nextStartedActivity
        assertEquals(Uri.parse("https://www.instagram.com/tags/heartphotomaker"), instagram.data)
        // The tag page is opened by its web link with no package set.
        assertNull(instagram.`package`)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.twitter.android" })
        val withTwitter = Screens.title()
        assertTrue(shadowOf(withTwitter).optionsMenu.findItem(R.id.action_twitter).isVisible)
        shadowOf(withTwitter).clickMenuItem(R.id.action_twitter)
        val search = shadowOf(withTwitter).nextStartedActivity
        assertEquals(Intent.ACTION_SEARCH, search.action)
        // The search item sends an ACTION_SEARCH intent with the hashtag in the "query" extra.
        assertEquals("#SelvaTraMaker", search.getStringExtra("query"))
    }

    @Test
    fun backShowsTheExitDialogUnlessPremium() {
        val title = Screens.title()
        // Back shows the "exitad" dialog without finishing, and the activity finishes only when
        // its positive button is pressed. With premium, back finishes at once and no dialog is
        // added.
        title.onBackPressed()
        Screens.idle()
        assertNotNull(title.supportFragmentManager.findFragmentByTag("exitad"))
        assertFalse(title.isFinishing)
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(title.isFinishing)

        PrefsHelper.putBoolean(app, "premium_option", true)
        val premium = Screens.title()
        premium.onBackPressed()
        assertNull(premium.supportFragmentManager.findFragmentByTag("exitad"))
        assertTrue(premium.isFinishing)
    }

    @Test
    fun updateDialogOnlyWhenANewerVersionIsRequired() {
        val title = Screens.title()
        assertNull(title.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.java.name))

        // When both numbers are equal nothing is shown and false comes back. When the first
        // exceeds the second by one, true comes back and a non-cancelable AlertDialogFragment
        // appears, whose positive button opens the store page for this package.
        assertFalse(UpdateChecker().showUpdateDialogIfNeeded(title, 2378, 2378, title.packageName))
        assertTrue(UpdateChecker().showUpdateDialogIfNeeded(title, 2379, 2378, title.packageName))
        Screens.idle()
        val dialog = title.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.java.name) as AlertDialogFragment
        assertFalse(dialog.isCancelable)
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Uri.parse("market://details?id=com.dalvirio.surya.android.heartphotomaker"), shadowOf(title).nextStartedActivity.data)

        // With no store app on the device the button does nothing.
        shadowOf(app).checkActivities(true)
        UpdateChecker().showUpdateDialogIfNeeded(title, 2379, 2378, title.packageName)
        Screens.idle()
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        // No activity was started, because no store app is there to handle the link.
        assertNull(shadowOf(title).nextStartedActivity)
    }

    @Test
    fun consentFormForUnknownStatusInTheEea() {
        // Inside the EEA with status UNKNOWN, the title screen puts up the consent form. Its
        // negative button sets NON_PERSONALIZED, and the ad request then carries npa "1" in its
        // AdMob extras.
        ConsentInformation.getInstance(app).isRequestLocationInEeaOrUnknown = true
        Screens.title()
        Screens.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        val extras = ConsentManager().buildAdRequest(app).getNetworkExtrasBundle(AdMobAdapter::class.java)
        assertEquals("1", extras!!.getString("npa"))

        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.PERSONALIZED
        // With PERSONALIZED the request has no AdMob extras bundle at all.
        assertNull(ConsentManager().buildAdRequest(app).getNetworkExtrasBundle(AdMobAdapter::class.java))
    }

    @Test
    fun consentFormClosedWithoutAChoiceOrOfflineLeavesTheStatusUnknown() {
        ConsentInformation.getInstance(app).isRequestLocationInEeaOrUnknown = true
        Screens.title()
        // Cancelling the form reports its current status back, so UNKNOWN stays.
        Screens.dialog()!!.cancel()
        Screens.idle()
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).consentStatus)

        // Without an active network the form fails to load. The dialog shown last is still the
        // cancelled one above, so its not showing means no new form appeared.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Screens.title()
        assertFalse(Screens.dialog()!!.isShowing)
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).consentStatus)
    }

    @Test
    fun noConsentFormForPremium() {
        ConsentInformation.getInstance(app).isRequestLocationInEeaOrUnknown = true
        PrefsHelper.putBoolean(app, "premium_option", true)
        // Agreeing beforehand skips the licence dialog, so a null latest dialog shows that no
        // consent form was put up either.
        PrefsHelper.setAgreed(app, true)
        Screens.title()
        assertNull(Screens.dialog())
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).consentStatus)
    }
}
