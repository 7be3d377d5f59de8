/*
 * Helpers for saving bitmaps as PNG or JPEG, copying a file through NIO channels, taking a name's
 * extension and creating a directory tree. They share no state.
 */
package app.selvatra

import android.graphics.Bitmap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

object ImageFileUtils {
    @JvmStatic
    @Throws(IOException::class)
    fun savePng(bitmap: Bitmap, savePath: String?) {
        // PNG is lossless, so the quality argument of 1 has no effect. use closes the stream even
        // if compress throws.
        FileOutputStream(savePath).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 1, out) }
    }

    fun copyFile(from: File?, to: String?): Boolean {
        var src: FileChannel? = null
        var dst: FileChannel? = null
        try {
            src = FileInputStream(from).channel
            dst = FileOutputStream(to).channel
            src.transferTo(0, src.size(), dst)
        }
        // A missing source, an uncreatable target and other I/O errors, such as a full disk,
        // propagate to the caller.
        finally {
            src?.close()
            dst?.close()
        }
        // Every failure leaves by exception, so the result is never false.
        return true
    }

    fun getExtension(str: String?): String? {
        var ext: String? = null
        if (str != null) {
            val point = str.lastIndexOf(".")
            if (point != -1) {
                // Takes the text after the last dot: "a.tar.gz" gives "gz", "a." gives "", and a
                // name with no dot gives null.
                ext = str.substring(point + 1)
            }
        }
        return ext
    }

    fun ensureDirectory(file: File): Boolean {
        return if (!file.exists()) {
            file.mkdirs()
        } else true
    }

    @Throws(IOException::class)
    fun saveJpeg(bitmap: Bitmap, savePath: String?, quality: Int) {
        FileOutputStream(savePath).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) }
    }
}
