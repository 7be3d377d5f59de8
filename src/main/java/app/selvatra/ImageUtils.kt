/*
 * Image helpers: cutting a bitmap into a square grid of tiles, listing stored photo files,
 * building one guide tile as a drawable, and writing date and GPS EXIF tags. cropCell and
 * createGuideDrawable use the same tile arithmetic, where the index runs row by row, left to
 * right. listPhotoFiles orders its result with FilePathComparator, which compares absolute paths.
 */
package app.selvatra

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Environment
import androidx.exifinterface.media.ExifInterface
import app.util.DateFormatter
import app.util.Logger
import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.model.ImageInfo2
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date

object ImageUtils {

    /**
     * Each tile is width / cell wide, so with width 300, cell 3 and index 5 the tile starts at x =
     * 100*(5%3) = 200 and y = 100*(5/3) = 100. Integer division drops leftover pixels at the right
     * and bottom edges, and an index of cell*cell or more makes createBitmap throw.
     */
    fun cropCell(bitmap: Bitmap, cell: Int, index: Int): Bitmap {
        return Bitmap.createBitmap(bitmap,
                bitmap.width / cell * (index % cell),
                bitmap.height / cell * (index / cell),
                bitmap.width / cell,
                bitmap.height / cell)
    }

    /**
     * Creates the folder when it is absent. If creation fails, listFiles returns null and the
     * result is an empty list. Subdirectories are left out.
     */
    fun listPhotoFiles(): List<File> {
        val dir = File(Environment.getExternalStorageDirectory().toString() + File.separator + "SelvaTraMaker")
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.debug("")
        }
        val photos = ArrayList<File>()
        val files = dir.listFiles() ?: return photos
        for (file in files) {
            if (!file.isDirectory) {
                photos.add(file)
            }
        }
        // Sorted by absolute path in ascending order, so the newest heart_<date> file comes last.
        Collections.sort(photos, FilePathComparator(-1))
        return photos
    }

    /**
     * Heart, Star and Peace decode bundled drawables, and any other guide type decodes the file
     * named guideFilename in the app's private files directory. The tile is then cut with the same
     * arithmetic as cropCell.
     */
    fun createGuideDrawable(context: Context, index: Int, info: ImageInfo2): Drawable {
        val src: Bitmap = if (info.guideType === ImageInfo2.GuideType.Heart) {
            BitmapFactory.decodeResource(context.resources, R.drawable.heart)
        } else if (info.guideType === ImageInfo2.GuideType.Star) {
            BitmapFactory.decodeResource(context.resources, R.drawable.star)
        } else if (info.guideType === ImageInfo2.GuideType.Peace) {
            BitmapFactory.decodeResource(context.resources, R.drawable.peace)
        } else {
            BitmapFactory.decodeFile(context.getFileStreamPath(info.guideFilename).absolutePath)
        }

        val bitmap = Bitmap.createBitmap(src,
                src.width / info.cell * (index % info.cell),
                src.height / info.cell * (index / info.cell),
                src.width / info.cell,
                src.height / info.cell)
        return BitmapDrawable(context.resources, bitmap)
    }

    @Throws(IOException::class)
    fun writeExifMetadata(path: String?, location: Location?) {
        val exifWriter = ExifInterface(path!!)
        exifWriter.setAttribute(ExifInterface.TAG_DATETIME, DateFormatter.formatExifDate(Date()))
        if (location != null) {
            exifWriter.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GpsCoordinates.toExifRational(Math.abs(location.latitude)))
            exifWriter.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GpsCoordinates.toExifRational(Math.abs(location.longitude)))
            // EXIF keeps the size of each coordinate, and its sign in a separate reference tag.
            exifWriter.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GpsCoordinates.latitudeRef(location.latitude))
            exifWriter.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GpsCoordinates.longitudeRef(location.longitude))
        }
        exifWriter.saveAttributes()
    }

    /**
     * sortOrder must be 1 or -1; any other value makes the constructor throw
     * IllegalArgumentException.
     */
    class FilePathComparator(private val sortOrder: Int) : Comparator<File> {
        init {
            require(sortOrder == 1 || sortOrder == -1) { "sort must be ASC or DESC" }
        }

        private fun compareFiles(one: File, other: File): Int {
            val x = one.absolutePath
            val y = other.absolutePath
            // Never returns 0, even for equal paths. With sortOrder -1, "a" against "b" gives -1,
            // so "a" sorts first.
            return if (x.compareTo(y) < 0) sortOrder else sortOrder * -1
        }

        override fun compare(one: File, other: File): Int {
            return compareFiles(one, other)
        }
    }
}
