/*
 * Checks that the gallery, reached from the title screen's thumbnail, shows the newest saved
 * photo, and that it hides its banner for premium users. From Android 10, photos are saved through
 * ImageItem into the FakeMediaStore and shown in the fragment tagged
 * FragmentMyGalleryDetailAfter10. Before that, they are plain files in the app folder on external
 * storage, shown by GalleryDetailFragment. The photos differ in size, so the shown bitmap's width
 * tells which one was chosen.
 */
package com.dalvirio.surya.android.heartphotomaker

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import app.prefs.PrefsHelper
import app.selvatra.ImageFileUtils
import app.util.ImageItem
import com.dalvirio.surya.android.heartphotomaker.gallery.ActivityMyGallery
import com.dalvirio.surya.android.heartphotomaker.gallery.GalleryDetailFragment
import com.dalvirio.surya.android.heartphotomaker.testing.FakeMediaStore
import com.dalvirio.surya.android.heartphotomaker.testing.Screens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Creates any missing parent folders, then writes a blank JPEG of the given size.
     */
    private fun photo(file: File, width: Int, height: Int): File {
        file.parentFile!!.mkdirs()
        ImageFileUtils.saveJpeg(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), file.absolutePath, 90)
        return file
    }

    /** Opens the gallery from the title screen's thumbnail. */
    private fun openGallery(): ActivityMyGallery {
        val title = Screens.title()
        title.findViewById<View>(R.id.button_thumbnail)!!.performClick()
        return Screens.open(title)
    }

    /**
     * Reads the bitmap width from the detail fragment's root view, which must be an ImageView
     * holding a BitmapDrawable.
     */
    private fun shownWidth(gallery: ActivityMyGallery, tag: String): Int {
        val view = gallery.supportFragmentManager.findFragmentByTag(tag)!!.requireView() as ImageView
        return (view.drawable as BitmapDrawable).bitmap.width
    }

    @Test
    fun galleryShowsTheNewestPhotoFromMediaStore() {
        FakeMediaStore.install()
        ImageItem.saveImage(app, Uri.fromFile(photo(File(app.cacheDir, "a.jpg"), 40, 40)), "heart_1.jpg", ImageItem.MimeType.Jpeg)
        ImageItem.saveImage(app, Uri.fromFile(photo(File(app.cacheDir, "b.jpg"), 60, 30)), "heart_2.jpg", ImageItem.MimeType.Jpeg)
        val gallery = openGallery()
        // Width 60 means the second saved photo, heart_2, is shown rather than the 40-wide first
        // one.
        assertEquals(60, shownWidth(gallery, "FragmentMyGalleryDetailAfter10"))
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.adContainer)!!.visibility)
    }

    @Test
    fun galleryBeforeAndroid10ShowsTheNewestFileOfTheAppFolder() = Screens.beforeAndroid10 {
        val dir = File(Environment.getExternalStorageDirectory(), "SelvaTraMaker")
        photo(File(dir, "heart_20200101000000.jpg"), 40, 40)
        photo(File(dir, "heart_20210101000000.jpg"), 60, 30)
        val gallery = openGallery()
        // The file with the larger name is the 60-wide one, and that is the one shown.
        assertEquals(60, shownWidth(gallery, GalleryDetailFragment.logTag))
    }

    @Test
    fun premiumGalleryHasNoBanner() {
        FakeMediaStore.install()
        ImageItem.saveImage(app, Uri.fromFile(photo(File(app.cacheDir, "a.jpg"), 40, 40)), "heart_1.jpg", ImageItem.MimeType.Jpeg)
        // The preference is set after saving but before opening, so only the banner's state
        // differs from the first test.
        PrefsHelper.putBoolean(app, "premium_option", true)
        assertEquals(View.GONE, openGallery().findViewById<View>(R.id.adContainer)!!.visibility)
    }
}
