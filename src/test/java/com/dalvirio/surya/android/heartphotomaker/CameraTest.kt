/*
 * Robolectric tests of the camera screen, opened from the create screen for one tile. Before each
 * test, two shadow cameras are registered and the camera permission is granted. openCamera reaches
 * the screen the way the create screen starts it. surfaceArrives gives the preview view a surface
 * by hand, after which the preview runs. The tests reach the fragment's camera through reflection
 * and check layout, lifecycle, mirroring, capture, timer, flash, switching, auto-save with and
 * without MediaStore, EXIF writing and a failed start.
 */
package com.dalvirio.surya.android.heartphotomaker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.location.Location
import android.os.Environment
import android.provider.MediaStore
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import app.prefs.PrefsHelper
import app.selvatra.CameraHelper
import app.selvatra.ImageFileUtils
import app.selvatra.ImageUtils
import com.dalvirio.surya.android.heartphotomaker.gui.ActivityCamera
import com.dalvirio.surya.android.heartphotomaker.gui.CameraFragment
import com.dalvirio.surya.android.heartphotomaker.model.ImageInfo2
import com.dalvirio.surya.android.heartphotomaker.testing.FakeMediaStore
import com.dalvirio.surya.android.heartphotomaker.testing.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    /**
     * The test application, shared by every helper and assertion here.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** A back camera (id 0) with flash, and a front camera (id 1). */
    @Before
    fun cameras() {
        // Clearing first keeps camera info from an earlier test from piling up with this one.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        for (id in 0..1) {
            // Each camera is opened once to set its supported focus and flash modes, with flash
            // off, and is then released. The flash test depends on these parameters being there
            // when the screen opens the camera.
            Camera.open(id).run {
                val params = parameters
                shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO)
                shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
                params.flashMode = Camera.Parameters.FLASH_MODE_OFF
                parameters = params
                release()
            }
        }
        // With the camera permission granted, the screen can open the camera without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** The camera screen for tile 4 of a new 3x3 picture, as the create screen opens it. */
    private fun openCamera(): ActivityController<ActivityCamera> {
        val create = Screens.newPicture()
        Screens.choose(create, 4, "Camera")
        // Uses the exact intent the create screen started, so extras such as image_info reach the
        // camera screen.
        val controller = Robolectric.buildActivity(ActivityCamera::class.java, shadowOf(create).nextStartedActivityForResult.intent).setup()
        Screens.idle()
        return controller
    }

    private fun fragment(camera: ActivityCamera) = camera.supportFragmentManager.findFragmentByTag(CameraFragment.logTag) as CameraFragment

    private fun openedCamera(camera: ActivityCamera): Camera {
        // The names controller and getCamera are looked up at run time, so renaming either in the
        // fragment breaks these tests only when they run.
        val controller = ReflectionHelpers.getField<Any>(fragment(camera), "controller")
        return ReflectionHelpers.callInstanceMethod(controller, "getCamera")
    }

    /** The device hands the preview view its surface. */
    private fun surfaceArrives(camera: ActivityCamera): TextureView {
        // Assumes the texture view is the container's first child.
        val texture = camera.findViewById<FrameLayout>(R.id.textureViewContainer)!!.getChildAt(0) as TextureView
        texture.setSurfaceTexture(SurfaceTexture(false))
        // The listener is invoked directly with the new surface, as the device would when the
        // surface is ready.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(texture.surfaceTexture!!, texture.width, texture.height)
        return texture
    }

    private fun shoot(camera: ActivityCamera) {
        surfaceArrives(camera)
        camera.findViewById<View>(R.id.button_capture)!!.performClick()
        // The screen finishes once the capture is handled; waitFor keeps polling until then.
        Screens.waitFor { camera.isFinishing }
    }

    @Test
    fun previewShowsTheCameraMaskedToASquareUnderTheGuide() {
        val controller = openCamera()
        val camera = controller.get()
        val width = camera.findViewById<View>(android.R.id.content)!!.width
        assertTrue(camera.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        // The preview keeps a 480:640 shape: with a width of 1080 the container is 1080 * 640 /
        // 480 = 1440 high.
        assertEquals(width * 640 / 480, camera.findViewById<View>(R.id.textureViewContainer)!!.layoutParams.height)
        // The mask starts right below the width-sized square at the top.
        assertEquals(width, (camera.findViewById<View>(R.id.squareMask)!!.layoutParams as FrameLayout.LayoutParams).topMargin)
        assertEquals(width, camera.findViewById<View>(R.id.imageView_guide)!!.layoutParams.height)
        assertNotNull(camera.findViewById<ImageView>(R.id.imageView_guide)!!.drawable)
        val device = openedCamera(camera)
        // Opening the camera alone does not start the preview; the surface does.
        assertFalse(shadowOf(device).isPreviewing)
        surfaceArrives(camera)
        assertTrue(shadowOf(device).isPreviewing)
        // Matches the back sensor's orientation of 90 set in the @Before method.
        assertEquals(90, shadowOf(device).displayOrientation)

        controller.pause()
        // Pausing releases the camera and takes the preview view out of its container.
        assertTrue(shadowOf(device).isReleased)
        assertEquals(0, camera.findViewById<ViewGroup>(R.id.textureViewContainer)!!.childCount)
        controller.resume()
        // Resuming opens a fresh Camera object and puts one preview view back.
        assertNotSame(device, openedCamera(camera))
        assertEquals(1, camera.findViewById<ViewGroup>(R.id.textureViewContainer)!!.childCount)
    }

    @Test
    fun storedFrontCameraOpensMirrored() {
        // The stored camera id is read when the screen opens, so id 1, the front camera, is used.
        CameraHelper.setCameraId(app, 1)
        val camera = openCamera().get()
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        val texture = surfaceArrives(camera)
        // The front sensor is at 270, and the expected display orientation is (360 - 270) % 360 =
        // 90.
        assertEquals(90, shadowOf(openedCamera(camera)).displayOrientation)
        // A scale of -1 on x is the horizontal flip that mirrors the preview.
        assertEquals(-1f, texture.getTransform(Matrix()).let { m -> FloatArray(9).also { m.getValues(it) }[Matrix.MSCALE_X] })
    }

    @Test
    fun captureWritesTheCellAndReturnsToTheCreateScreen() {
        val camera = openCamera().get()
        // The image_info extra names the cell files; tile 4 is the one the camera was opened for.
        val info = camera.intent.getSerializableExtra("image_info") as ImageInfo2
        shoot(camera)
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        val cell = BitmapFactory.decodeFile(app.getFileStreamPath(info.getFilename(4)).absolutePath)
        // Integer division: each side of the cell is 3200 / 3 = 1066 pixels.
        assertEquals(3200 / 3, cell.width)
        assertEquals(3200 / 3, cell.height)
    }

    @Test
    fun selfTimerCountsDownThenShoots() {
        val camera = openCamera().get()
        surfaceArrives(camera)
        camera.findViewById<View>(R.id.button_timer)!!.performClick()
        // The timer menu is the latest popup; its TextView children are read as the options.
        val items = shadowOf(app).latestPopupWindow.contentView as ViewGroup
        val titles = (0 until items.childCount).mapNotNull { (items.getChildAt(it) as? TextView)?.text?.toString() }
        assertEquals(listOf("OFF", "2 sec", "5 sec", "10 sec"), titles)
        (0 until items.childCount).map { items.getChildAt(it) }.first { (it as? TextView)?.text == "2 sec" }.performClick()
        // Choosing an option stores its seconds at once.
        assertEquals(2, PrefsHelper.getTimerSeconds(app))

        camera.findViewById<View>(R.id.button_capture)!!.performClick()
        Screens.idle()
        val countdown = camera.findViewById<TextView>(R.id.textView_timer)!!
        assertEquals(View.VISIBLE, countdown.visibility)
        assertEquals("2", countdown.text.toString())
        // Each second of looper time lowers the count by one, and the photo is not taken yet.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("1", countdown.text.toString())
        assertFalse(camera.isFinishing)
        // The second second ends the countdown and the capture runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        Screens.waitFor { camera.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
    }

    @Test
    fun flashTogglesTheTorchAndSwitchMovesToTheOtherCamera() {
        val camera = openCamera().get()
        val menu = shadowOf(camera).optionsMenu
        // The @Before cameras offer flash modes and there are two of them, so both items are
        // expected to be visible.
        assertTrue(menu.findItem(R.id.action_flash).isVisible)
        assertTrue(menu.findItem(R.id.action_switch_camera).isVisible)
        shadowOf(camera).clickMenuItem(R.id.action_flash)
        // Flash toggles between torch and off on the open camera's parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, openedCamera(camera).parameters.flashMode)
        shadowOf(camera).clickMenuItem(R.id.action_flash)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, openedCamera(camera).parameters.flashMode)

        shadowOf(camera).clickMenuItem(R.id.action_switch_camera)
        // Switching opens camera 1 and stores it, so the next opening starts on it too.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertEquals(1, CameraHelper.getCameraId(app))

        // The new camera needs its own surface hand-over before it previews.
        surfaceArrives(camera)
        assertTrue(shadowOf(openedCamera(camera)).isPreviewing)
        // A capture releases the camera while the photo is saved; the flash item then does nothing.
        camera.findViewById<View>(R.id.button_capture)!!.performClick()
        shadowOf(camera).clickMenuItem(R.id.action_flash)
        Screens.waitFor { camera.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
    }

    @Test
    fun autoSaveKeepsTheWholePhotoInTheGalleryWithItsDate() {
        // Installs a fake MediaStore whose rows record each inserted image together with its file.
        val store = FakeMediaStore.install()
        val camera = openCamera().get()
        camera.findViewById<CheckBox>(R.id.checkBoxAutoSave)!!.performClick()
        assertTrue(PrefsHelper.isAutoSave(app))
        // Turning auto-save on asks for fine location, for GPS in the saved photo's EXIF.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(camera).lastRequestedPermission.requestedPermissions[0])
        shoot(camera)
        val saved = store.rows.single()
        assertTrue(saved.values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("heart_\\d{14}\\.jpg")))
        val exif = ExifInterface(saved.file.absolutePath)
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME))
        // The location request was never answered, so no GPS is written.
        assertEquals(null, exif.latLong)
    }

    @Test
    fun autoSaveBeforeAndroid10NeedsTheStoragePermission() = Screens.beforeAndroid10 {
        val camera = openCamera().get()
        val box = camera.findViewById<CheckBox>(R.id.checkBoxAutoSave)!!
        box.performClick()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(camera).lastRequestedPermission.requestedPermissions[0])
        // A refused storage permission turns the box back off and stores nothing.
        Screens.answerPermissionRequest(camera, PackageManager.PERMISSION_DENIED)
        assertFalse(box.isChecked)
        assertFalse(PrefsHelper.isAutoSave(app))

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With the permission already granted, the click goes straight on to the location request.
        box.performClick()
        Screens.idle()
        assertTrue(PrefsHelper.isAutoSave(app))
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(camera).lastRequestedPermission.requestedPermissions[0])
        shoot(camera)
        // Exactly one file is expected in the folder.
        val saved = File(Environment.getExternalStorageDirectory(), "SelvaTraMaker").listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("heart_\\d{14}\\.jpg")))
        // The saved file must have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.absolutePath))
    }

    @Test
    fun gpsAndDateAreWrittenRightSouthAndWestOfZeroAndInAnyLocale() {
        val file = File(app.cacheDir, "gps.jpg")
        ImageFileUtils.saveJpeg(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888), file.absolutePath, 90)
        // A south-west point (negative latitude and longitude) and a north-east one; each must
        // read back within 1e-4 degrees, about 11 metres of latitude.
        for ((lat, lng) in listOf(-33.8688 to -70.6693, 35.6895 to 139.6917)) {
            ImageUtils.writeExifMetadata(file.absolutePath, Location("test").apply { latitude = lat; longitude = lng })
            val latLong = ExifInterface(file.absolutePath).latLong!!
            assertEquals(lat, latLong[0], 1e-4)
            assertEquals(lng, latLong[1], 1e-4)
        }

        val dated = File(app.cacheDir, "date.jpg")
        ImageFileUtils.saveJpeg(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888), dated.absolutePath, 90)
        val locale = Locale.getDefault()
        // Under an Arabic default locale, number formatting may use non-Latin digits; the EXIF
        // date must still be plain digits.
        Locale.setDefault(Locale("ar"))
        try {
            ImageUtils.writeExifMetadata(dated.absolutePath, null)
        } finally {
            // Restored in finally so the locale cannot leak into other tests even if the write
            // throws.
            Locale.setDefault(locale)
        }
        val date = ExifInterface(dated.absolutePath).getAttribute(ExifInterface.TAG_DATETIME)!!
        // EXIF dates follow yyyy:MM:dd HH:mm:ss; the date itself serves as the failure message.
        assertTrue(date, date.matches(Regex("[0-9]{4}:[0-9]{2}:[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")))
    }

    @Test
    fun cameraThatCannotStartShowsTheErrorAndCloses() {
        // Camera 0's parameters are changed before the screen opens it, so the screen fails to
        // start the camera.
        Camera.open(0).run {
            val params = parameters
            shadowOf(params).initSupportedPreviewSizes()
            parameters = params
            release()
        }
        val camera = openCamera().get()
        // The error shows as a dialog whose positive button closes the screen.
        assertTrue(Screens.dialog()!!.isShowing)
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(camera.isFinishing)
    }
}
