/*
 * Wraps one MediaStore image as its content URI plus an optional width, height, byte size and
 * modification date; listImages in the companion fills these through the setters. An instance then
 * reaches the image through the context's ContentResolver to delete it, load a thumbnail, read its
 * EXIF location, build a text summary or look up its MIME type. The companion also lists the
 * external image collection, oldest modification first, and saveImage copies any readable URI into
 * a new MediaStore row. setUri must run before any member that reads uri, or the lateinit access
 * throws.
 */
package app.util

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.format.DateFormat
import android.text.format.Formatter
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

/**
 * 画像ファイルの情報を格納するクラス
 */
class ImageItem
{
    // 画像ファイルのURI
    lateinit var uri : Uri private set
    // Must be called before delete, loadThumbnail, readLocation, describe or getMimeType, since
    // each of them reads uri.
    fun setUri(uri : Uri) { this.uri = uri }

    /**
     * 画像の幅、高さ
     */
    private var width : Long? = null
    // A null width, height, size or date leaves its line out of describe.
    fun setWidth(width : Long?) { this.width = width }
    private var height : Long? = null
    fun setHeight(height : Long?) { this.height = height }

    private var size : Long? = null
    fun setSize(size : Long?) { this.size = size }

    /**
     * 画像の日付
     */
    private var date : Date? = null
    fun setDate(date : Date?) { this.date = date }

    /**
     * このファイルを削除する
     */
    fun delete(context: Context){
        // The count of deleted rows returned by the resolver is discarded.
        context.contentResolver.delete(uri, null, null)
    }

    /**
     * サムネ取得
     */
    fun loadThumbnail(
        context: Context,
        thumbWidth :Int,
        thumbHeight :Int): Bitmap? {
        // From API 29 the system thumbnail is scaled toward the requested size; older versions
        // decode the full bitmap and ignore thumbWidth and thumbHeight.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.loadThumbnail(
                uri,
                Size(thumbWidth, thumbHeight),
                null)
        } else {
            MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        }
    }


    fun readLocation(context: Context): PointF? {
        // 位置情報を取得するためにはMediaStore.setRequireOriginalをする必要がある
        // 実際に保存されたファイルを読込して出力する
        val uri = MediaStore.setRequireOriginal(this.uri)
        // A null stream falls through to return null, and use closes the stream even on the early
        // return inside it.
        context.contentResolver.openInputStream(uri)?.use {
            // latLong is latitude then longitude, so the returned point's x holds latitude and y
            // holds longitude; null when the EXIF data has no GPS tags.
            ExifInterface(it).latLong?.let { location->
                return PointF(location[0].toFloat(), location[1].toFloat())
            }
        }
        return null
    }

    /** ファイルの情報を表示用の文字列にする  */
    fun describe(context: Context): String {
        var message = ""
        // Below API 29 nothing is appended and an empty string is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            date?.let {
                // Gives month, day and four-digit year separated by slashes.
                val dateString = DateFormat.format("MM/dd/yyyy", it).toString()
                message+=("Date : $dateString\n")
            }
            width?.let {
                message+=("Width : ${it}\n")
            }
            height?.let {
                message+=("Height : ${it}\n")
            }
            size?.let {
                // Turns a byte count into a readable size with a unit such as kB or MB.
                val sizeStr = Formatter.formatFileSize(context, it)
                message += ("Size : $sizeStr\n")
            }
            // Opens and parses the file each time, so describe does file I/O.
            readLocation(context)?.let { loc->
                message += ("Latitude : ${loc.x}\n")
                message += ("Longitude : ${loc.y}\n")
            }
        }
        return message
    }

    /**
     * MIMEタイプを取得する
     */
    fun getMimeType(context: Context): String? {
        // Null when the resolver cannot report a type for this URI.
        return context.contentResolver.getType(uri)
    }

    // These strings are written to the MIME_TYPE column by saveImage.
    enum class MimeType(private val mimeType: String){
        Jpeg("image/jpeg"),
        Gif("image/gif"),
        Png("image/png");
        fun getMimeType():String{
            return this.mimeType
        }
    }

    companion object ImageStore{
        /**
         * MediaStoreが提供する画像ファイルの一覧を得る
         */
        fun listImages(context: Context): MutableList<ImageItem> {
            val images: MutableList<ImageItem> = mutableListOf()
            val collection = MediaStore.Images.Media.getContentUri("external")
            // Mediastoreから情報を見に行く。
            val projection = arrayOf(
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.SIZE)
            // A null cursor leaves the list empty; rows arrive oldest DATE_MODIFIED first.
            context.contentResolver.query(collection, projection, null, null, "${MediaStore.Images.ImageColumns.DATE_MODIFIED} ASC")?.let { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID)
                val widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH)
                val heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT)
                val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE)
                // Each row becomes one item whose URI is the collection URI with the row id
                // appended.
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val uri = ContentUris.withAppendedId(collection, id)
                    images.add(ImageItem().also {
                        it.setUri(uri)
                        it.setWidth(cursor.getLong(widthColumn))
                        it.setHeight(cursor.getLong(heightColumn))
                        // DATE_MODIFIED is in seconds and Date takes milliseconds, so 1,000 s
                        // becomes 1,000,000 ms.
                        it.setDate(Date(cursor.getLong(dateModifiedColumn) * 1000))
                        it.setSize(cursor.getLong(sizeColumn))
                    })
                }
                cursor.close()
            }
            return images
        }

        @Throws(IOException::class)
        fun saveImage(context: Context, imageUri: Uri, fileName:String, mimeType: MimeType): Boolean {
            val targetUri = if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) // API>=29から利用可能
            } else {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            val contentResolver = context.contentResolver
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType.getMimeType())
            if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                values.put(MediaStore.Images.Media.OWNER_PACKAGE_NAME, context.packageName)
                // The row stays pending until the update after the copy clears the flag.
                values.put(MediaStore.Images.Media.IS_PENDING, true)    // 作業中は書き込み禁止にする
            }
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            // A failed insert throws rather than returning false.
            val newUri = contentResolver.insert(targetUri, values)
                ?: throw IllegalStateException("保存メディアファイルの作成に失敗")
            // Yields true after a full copy and false on IOException; other exceptions propagate.
            return try {
                inputStream = contentResolver.openInputStream(imageUri)
                    ?: throw IOException("画像ファイルを開けない")
                outputStream = contentResolver.openOutputStream(newUri)
                    ?: throw IOException("保存メディアファイルを開けない")
                // Bytes are copied unchanged; mimeType only labels the row and does not convert
                // the image.
                inputStream.copyTo(outputStream)
                inputStream.close()
                outputStream.close()
                if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                    // Clearing first makes the update change only IS_PENDING.
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, false)
                    contentResolver.update(newUri, values, null, null)
                }
                true
            }  catch (e: IOException) {
                // A failed copy, or a stream that will not open, removes the inserted row again.
                contentResolver.delete(newUri, null, null)
                false
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        }
    }
}
