/*
 * Loads images from files: a memory-saving downsampled decode and an orientation matrix read from
 * EXIF.
 */
package image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File

object BitmapLoader {
    /** Decodes the file at the largest power-of-two reduction that still covers reqWidth x reqHeight. */
    fun decodeBitmap(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        // The first pass reads only the width and height, without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        var sampleSize = 1
        // Doubles while the next halving still covers both sizes. A 4000 by 3000 file asked for
        // 1024 by 1024 goes to 2 (2000 by 1500), then stops because 4000 / 4 = 1000 is under 1024.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        return BitmapFactory.decodeFile(path, options)
    }

    /** The rotation and flip that turn the image upright, from its EXIF orientation. */
    fun createMatrix(file: File): Matrix {
        val matrix = Matrix()
        val orientation = ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // Orientations not listed, such as ORIENTATION_NORMAL or a missing tag, leave the identity
        // matrix.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose and transverse are a quarter turn followed by a horizontal flip, which
            // postScale applies after the rotation.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        }
        return matrix
    }
}
