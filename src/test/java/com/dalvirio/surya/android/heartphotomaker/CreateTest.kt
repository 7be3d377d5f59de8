/*
 * Drives the create screen of a new picture under Robolectric with native graphics, so bitmaps
 * hold real pixels whose sizes can be measured. Each test starts from Screens.newPicture() and
 * steers through the tile popup, permission answers, dialogs and activity results. It reads
 * started intents from the activity's shadow and feeds results back with receiveResult. Images
 * pass between screens as files in the app's private storage, named through the ImageInfo2 carried
 * in the intents, so tests write or decode those files to check sizes. Preferences and
 * connectivity are set before a screen is opened to choose what it shows.
 */
package com.dalvirio.surya.android.heartphotomaker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import app.prefs.PrefsHelper
import app.selvatra.ImageFileUtils
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityCamera
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityCreate
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityCrop
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityPostView
import com.dalvirio.surya.android.heartphotomaker.gui.iab.IABActivity
import com.dalvirio.surya.android.heartphotomaker.model.ImageInfo2
import com.dalvirio.surya.android.heartphotomaker.testing.FakeMediaStore
import com.dalvirio.surya.android.heartphotomaker.testing.Screens
import com.dalvirio.surya.android.heartphotomaker.widget.MatrixImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreateTest {
    /**
     * The Robolectric application: its shadow records popups, permissions and started activities,
     * and getFileStreamPath resolves the private files the screens exchange.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the image view of a tile, counting row by row. The row count is also used as the
     * column count, so this only fits a square grid: with 3 rows, index 4 gives row 1, column 1,
     * and index 8 gives row 2, column 2.
     */
    private fun tileImage(create: ActivityCreate, index: Int): ImageView {
        val rows = create.findViewById<TableLayout>(R.id.imageTableLayout)!!
        return (rows.getChildAt(index / rows.childCount) as TableRow).getChildAt(index % rows.childCount) as ImageView
    }

    @Test
    fun gridShowsTheGuideCellsAndATileOffersCameraAndGallery() {
        val create = Screens.newPicture()
        assertEquals(3, create.findViewById<TableLayout>(R.id.buttonTableLayout)!!.childCount)
        assertEquals(3, create.findViewById<TableLayout>(R.id.imageTableLayout)!!.childCount)
        // Index 8 is the bottom-right cell of the 3 by 3 grid, and it already holds a bitmap
        // before any photo is chosen.
        assertNotNull((tileImage(create, 8).drawable as BitmapDrawable).bitmap)
        Screens.tile(create, 4).performClick()
        // The popup's children are collected as titles, and children that are not TextViews are
        // skipped.
        val items = shadowOf(app).latestPopupWindow.contentView as ViewGroup
        val titles = (0 until items.childCount).mapNotNull { (items.getChildAt(it) as? TextView)?.text?.toString() }
        assertEquals(listOf("Camera", "Gallery"), titles)
    }

    @Test
    fun cameraResultRefreshesTheTileThenAdAndUpgradeSnackbar() {
        val create = Screens.newPicture()
        Screens.choose(create, 4, "Camera")
        // Without the permission, choosing Camera only asks for CAMERA. The camera starts on the
        // second choice, after the grant.
        assertEquals(Manifest.permission.CAMERA, shadowOf(create).lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Screens.choose(create, 4, "Camera")
        val started = shadowOf(create).nextStartedActivityForResult
        assertEquals(ActivityCamera::class.java.name, started.intent.component!!.className)
        // The camera is started for result code 4096 and carries the tile index, so its result can
        // be matched back to tile 4.
        assertEquals(4096, started.requestCode)
        assertEquals(4, started.intent.getIntExtra("index", -1))

        // The test plays the camera. It writes a 1066-pixel square PNG under the file name
        // ImageInfo2 gives for index 4, then returns RESULT_OK with no data, so the screen must
        // reload the tile from that file.
        val info = started.intent.getSerializableExtra("image_info") as ImageInfo2
        ImageFileUtils.savePng(Bitmap.createBitmap(1066, 1066, Bitmap.Config.ARGB_8888), app.getFileStreamPath(info.getFilename(4)).absolutePath)
        shadowOf(create).receiveResult(started.intent, Activity.RESULT_OK, null)
        // The reloaded tile animates in and shows the written 1066-wide bitmap, and the saved
        // ImageInfo2 then reads cell 3.
        assertNotNull(tileImage(create, 4).animation)
        assertEquals(1066, (tileImage(create, 4).drawable as BitmapDrawable).bitmap.width)
        assertEquals(3, ImageInfo2.load(app).cell)

        // The snackbar shows only after a delay, so the main looper is run one second ahead before
        // it is looked up. Its action opens the purchase screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val snackbar = create.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!
        assertEquals(app.getString(R.string.snackbar_message), snackbar.text.toString())
        create.findViewById<View>(com.google.android.material.R.id.snackbar_action)!!.performClick()
        assertEquals(IABActivity::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)
    }

    @Test
    fun permanentlyDeniedCameraOffersTheAppSettings() {
        val create = Screens.newPicture()
        Screens.choose(create, 0, "Camera")
        // The first answer is a denial with interrupted = true. generateSequence then drains every
        // recorded start until null, so no queued start may be the camera.
        Screens.answerPermissionRequest(create, PackageManager.PERMISSION_DENIED, interrupted = true)
        assertTrue(generateSequence { shadowOf(create).nextStartedActivity }.none { it.component?.className == ActivityCamera::class.java.name })
        Screens.choose(create, 0, "Camera")
        // A second, plain denial leads to a dialog. Its positive button opens the app's details
        // page in system settings, addressed by a package URI.
        Screens.answerPermissionRequest(create, PackageManager.PERMISSION_DENIED)
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(create).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:" + app.packageName), settings.data)
    }

    /** A picked photo, taken turned: EXIF says it must be rotated by 90 degrees. */
    private fun pickedPhoto(): Uri {
        val file = File(app.cacheDir, "picked.jpg")
        // Writes a 400 by 200 JPEG, then sets only the EXIF orientation tag to ROTATE_90, so the
        // pixels stay landscape while the metadata asks for a turn.
        ImageFileUtils.saveJpeg(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), file.absolutePath, 90)
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        return Uri.fromFile(file)
    }

    @Test
    fun galleryPickIsCroppedIntoTheTile() {
        val create = Screens.newPicture()
        Screens.choose(create, 2, "Gallery")
        val pick = shadowOf(create).nextStartedActivityForResult
        // Gallery starts a GET_CONTENT pick for any image type. Its result carries the photo's
        // file URI as data, and afterwards the private file image_file_ must exist.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(pickedPhoto()))
        assertTrue(app.getFileStreamPath("image_file_").exists())

        // The crop screen is started for code 4098. The test builds it from that intent itself,
        // since Robolectric does not launch started activities.
        val cropIntent = shadowOf(create).nextStartedActivityForResult
        assertEquals(4098, cropIntent.requestCode)
        val controller = Robolectric.buildActivity(ActivityCrop::class.java, cropIntent.intent).setup()
        Screens.idle()
        val crop = controller.get()
        val shown = crop.findViewById<MatrixImageView>(R.id.matrixImageView)!!
        val bitmap = (shown.drawable as BitmapDrawable).bitmap
        // The crop view shows 200 by 400, so the EXIF rotation from pickedPhoto was applied on
        // loading.
        assertEquals(200, bitmap.width)
        assertEquals(400, bitmap.height)
        assertNotNull(crop.findViewById<ImageView>(R.id.imageView_overlay)!!.drawable)

        crop.findViewById<View>(R.id.button_ok)!!.performClick()
        // The device turns while the crop is saved: the screen still closes with the result.
        controller.configurationChange(Configuration(crop.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // controller.get() is read again on each poll, because a configuration change the activity
        // does not handle replaces the instance the controller holds.
        Screens.waitFor { controller.get().isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        val info = cropIntent.intent.getSerializableExtra("image_info") as ImageInfo2
        // The cropped tile is written under the index-2 name with width 3200 / 3 = 1066 (integer
        // division). That is a third of the 3200-wide collage checked in the preview test, and the
        // same width the camera path used.
        assertEquals(3200 / 3, BitmapFactory.decodeFile(app.getFileStreamPath(info.getFilename(2)).absolutePath).width)

        shadowOf(create).receiveResult(cropIntent.intent, Activity.RESULT_OK, null)
        assertNotNull(tileImage(create, 2).animation)
    }

    @Test
    fun previewMakesTheCollageAndThePostViewSavesItToTheGallery() {
        // FakeMediaStore records each inserted row with its values and file; the save is checked
        // against these.
        val store = FakeMediaStore.install()
        val create = Screens.newPicture()
        create.findViewById<View>(R.id.button_preview)!!.performClick()
        // The click does not start the post view at once, so the test polls until a start with
        // code 4099 is queued. peek leaves that start in the queue for the next line.
        Screens.waitFor { shadowOf(create).peekNextStartedActivityForResult().requestCode == 4099 }
        val started = shadowOf(create).nextStartedActivityForResult
        assertEquals(ActivityPostView::class.java.name, started.intent.component!!.className)
        // By then the collage has been written to image_file_ at 3200 pixels wide.
        assertEquals(3200, BitmapFactory.decodeFile(app.getFileStreamPath("image_file_").absolutePath).width)

        val post = Screens.open<ActivityPostView>(started.intent)
        assertNotNull(post.findViewById<ImageView>(R.id.imageView)!!.drawable)
        post.findViewById<View>(R.id.button_ok)!!.performClick()
        assertTrue(post.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(post).resultCode)
        // Pressing OK inserts exactly one row, named heart_ plus 14 digits and .jpg, whose file is
        // the full 3200-wide collage.
        val saved = store.rows.single()
        assertTrue(saved.values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("heart_\\d{14}\\.jpg")))
        assertEquals(3200, BitmapFactory.decodeFile(saved.file.absolutePath).width)

        // Once the post view returns OK, the create screen finishes with RESULT_OK as well.
        shadowOf(create).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(create.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
    }

    @Test
    fun postViewBeforeAndroid10SavesToTheAppFolderWithPermission() {
        // Writes a 64-pixel JPEG to image_file_, the file the post view shows, because here the
        // post view is opened without the create screen.
        app.getFileStreamPath("image_file_").outputStream().use {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        Screens.beforeAndroid10 {
            val post = Screens.open<ActivityPostView>(Intent(app, ActivityPostView::class.java))
            post.findViewById<View>(R.id.button_ok)!!.performClick()
            // Before Android 10, the first press only asks for WRITE_EXTERNAL_STORAGE and leaves
            // the screen open. After the grant, the second press writes one file into the app
            // folder on external storage and finishes.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(post).lastRequestedPermission.requestedPermissions[0])
            assertFalse(post.isFinishing)

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            post.findViewById<View>(R.id.button_ok)!!.performClick()
            Screens.idle()
            val saved = File(Environment.getExternalStorageDirectory(), "SelvaTraMaker").listFiles()!!.single()
            assertTrue(saved.name.matches(Regex("heart_\\d{14}\\.jpg")))
            assertTrue(post.isFinishing)
        }
    }

    @Test
    fun saveButtonSaysSavedAndGoesBack() {
        val create = Screens.newPicture()
        // The save handler is called directly with the button. After idling, a dialog appears, and
        // its positive button closes the screen.
        create.onClickSaveButton(create.findViewById(R.id.button_save)!!)
        Screens.idle()
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(create.isFinishing)
    }

    @Test
    fun upgradeButtonBannerAndConnectionDependOnPremium() {
        val create = Screens.newPicture()
        assertEquals(View.VISIBLE, create.findViewById<FrameLayout>(R.id.adContainer)!!.visibility)
        create.findViewById<View>(R.id.button_iab)!!.performClick()
        assertEquals(IABActivity::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // With no active network, opening the screen shows a dialog, and its positive button
        // finishes the screen. The null network stays in place, so the premium screen below is
        // opened offline too.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = Screens.newPicture()
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(offline.isFinishing)

        // Setting premium_option before the screen is created hides both the upgrade button and
        // the ad container.
        PrefsHelper.putBoolean(app, "premium_option", true)
        val premium = Screens.newPicture()
        assertFalse(premium.isFinishing)
        assertEquals(View.GONE, premium.findViewById<View>(R.id.button_iab)!!.visibility)
        assertEquals(View.GONE, premium.findViewById<View>(R.id.adContainer)!!.visibility)
    }
}
