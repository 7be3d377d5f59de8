/*
 * Acts as the device's image MediaStore inside Robolectric: each inserted row gets a file in the
 * cache directory that callers write through openFile. Queries return only rows that are not
 * pending. Width, height, date and size are worked out per row from the file and the row id. Rows
 * are found by the numeric last segment of their URI. install registers the provider under
 * MediaStore.AUTHORITY, so app code reaches it through the ordinary ContentResolver.
 */
package com.dalvirio.surya.android.heartphotomaker.testing

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * The device's MediaStore images, which Robolectric lacks: rows with files behind them. Pending rows
 * are hidden from queries, as on a device.
 */
class FakeMediaStore : ContentProvider() {
    /**
     * One stored image: its id, a copy of the inserted columns, and the file that holds its bytes.
     */
    class Row(val id: Long, val values: ContentValues, val file: File)

    val rows = ArrayList<Row>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids count up from 1 in insert order. The first insert returns the external images
        // content URI with 1 appended, backed by the file "media_1".
        val id = rows.size + 1L
        rows.add(Row(id, ContentValues(values), File(context!!.cacheDir, "media_$id")))
        return ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // Merges the new columns into the row; an unknown URI changes nothing and reports 0.
        row(uri)?.values?.putAll(values) ?: return 0
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = if (rows.remove(row(uri))) 1 else 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        // A row is hidden while IS_PENDING reads as true (1 or true). A missing value gives null,
        // so the row is shown.
        rows.filter { it.values.getAsBoolean(MediaStore.Images.Media.IS_PENDING) != true }.forEach { row ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Reads only the image bounds; a file that cannot be decoded leaves the outWidth and
            // outHeight fields at -1.
            BitmapFactory.decodeFile(row.file.absolutePath, bounds)
            cursor.addRow(projection!!.map {
                when (it) {
                    MediaStore.Images.ImageColumns._ID -> row.id
                    MediaStore.Images.ImageColumns.WIDTH -> bounds.outWidth
                    MediaStore.Images.ImageColumns.HEIGHT -> bounds.outHeight
                    // Reusing the id as the modification date makes a later insert count as newer.
                    MediaStore.Images.ImageColumns.DATE_MODIFIED -> row.id
                    MediaStore.Images.ImageColumns.SIZE -> row.file.length()
                    else -> row.values.get(it)
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = row(uri)?.values?.getAsString(MediaStore.Images.Media.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(row(uri)!!.file, ParcelFileDescriptor.parseMode(mode))

    /**
     * Parses the last path segment as an id; a non-numeric segment or unknown id gives null.
     */
    private fun row(uri: Uri): Row? = uri.lastPathSegment?.toLongOrNull()?.let { id -> rows.find { it.id == id } }

    companion object {
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
