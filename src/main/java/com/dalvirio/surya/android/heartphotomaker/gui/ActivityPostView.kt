/*
 * An activity that shows the finished collage from the app's private file and, on the OK button,
 * copies it into shared storage. From Android 10 it saves straight through ImageItem.saveImage.
 * Earlier versions first ask for the write permission through a PermissionRequester, whose answer
 * comes back through onRequestPermissionsResult and the listener. On success it sets RESULT_OK and
 * finishes; on an IOException it shows a toast and stays open.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.selvatra.ImageFileUtils
import app.selvatra.MediaUtils
import app.selvatra.PermissionRequester
import app.util.DateFormatter
import app.util.ImageItem
import com.dalvirio.surya.android.heartphotomaker.R
import image.BitmapLoader
import java.io.File
import java.io.IOException
import java.util.Date

/**
 * Shows the finished collage ("image_file_") and saves it to the gallery; RESULT_OK tells the
 * create screen that the picture is done.
 */
class ActivityPostView : AppCompatActivity() {
    private lateinit var collage: File
    private lateinit var writePermission: PermissionRequester

    /**
     * A grant saves. A refusal only leads to the settings dialog when it is permanent; otherwise
     * nothing happens, and the user can tap OK again.
     */
    private val permissionListener = object : PermissionRequester.PermissionResultListener {
        override fun onPermissionGranted(permission: String) {
            saveToGallery()
        }

        override fun onPermissionResult(permission: String, permanentlyDenied: Boolean) {
            if (permanentlyDenied) {
                PermissionRequester.showSettingsDialog(this@ActivityPostView)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_postview)
        // getFileStreamPath resolves the name inside the app's private files directory.
        collage = getFileStreamPath("image_file_")
        findViewById<ImageView>(R.id.imageView).setImageBitmap(BitmapLoader.decodeBitmap(collage.absolutePath, 1024, 1024))
        // 8192 is this requester's request code; the permission result is routed back to it in
        // onRequestPermissionsResult.
        writePermission = PermissionRequester(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 8192, permissionListener)
        findViewById<View>(R.id.button_ok).setOnClickListener {
            // Android 10 and later save through MediaStore, which needs no permission.
            if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) saveToGallery() else writePermission.request()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        writePermission.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Saved like a camera photo: MediaStore on Android 10 and later, else the SelvaTraMaker folder. */
    private fun saveToGallery() {
        // The pattern puts 14 digits, year through second, between heart_ and .jpg.
        val filename = "heart_${DateFormatter.format(Date(), "yyyyMMddHHmmss")}.jpg"
        try {
            if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                // A false return is turned into an IOException so both branches fail through the
                // same catch.
                if (!ImageItem.saveImage(this, Uri.fromFile(collage), filename, ImageItem.MimeType.Jpeg)) {
                    throw IOException("failed to save image")
                }
            } else {
                val dir = File(Environment.getExternalStorageDirectory(), "SelvaTraMaker")
                ImageFileUtils.ensureDirectory(dir)
                val file = File(dir, filename)
                ImageFileUtils.copyFile(collage, file.absolutePath)
                // Scanning registers the copied file so gallery apps can find it.
                MediaUtils.scanMediaFile(applicationContext, file.absolutePath, "image/jpeg")
            }
        } catch (e: IOException) {
            // On failure the activity stays open with no result set, so the user can retry.
            MediaUtils.showTextToast(this, e.message)
            return
        }
        setResult(RESULT_OK)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
