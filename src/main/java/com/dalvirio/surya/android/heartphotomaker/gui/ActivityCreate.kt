/*
 * Lets the user fill a square grid of image tiles from the camera or the gallery and then compose
 * them into one collage. The grid has imageInfo.cell rows and columns. Clicking a tile stores its
 * index in selectedIndex and opens a popup. The camera path goes through a permission request. The
 * gallery path copies the picked image to tempFile and then opens the crop screen. Each OK result
 * from the camera (4096) or crop (4098) redraws that tile from its file and, for non-premium
 * users, shows an ad a second later. The preview button runs CollageTask, which opens the post
 * view (4099) on success; an OK from there finishes this activity with OK.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import androidx.appcompat.app.AppCompatActivity
import ads.AdLoader
import ads.AdManager
import anim.AnimationFactory
import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.gui.iab.IABActivity
import com.dalvirio.surya.android.heartphotomaker.model.ImageInfo2
import app.selvatra.AppDialogFragment
import app.selvatra.ImageFileUtils
import app.selvatra.MediaUtils
import app.selvatra.PermissionRequester
import app.selvatra.ProgressDialogFragment
import app.prefs.PrefsHelper
import app.util.DisplayUtil
import app.util.Logger
import app.util.PurchaseManager
import app.util.VersionInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class ActivityCreate : AppCompatActivity(), View.OnClickListener {

    private lateinit var imageInfo: ImageInfo2
    private val activity: Activity = this
    /**
     * Index of the tile last clicked; it is saved across recreation so a result arriving after a
     * rebuild still updates the right tile.
     */
    private var selectedIndex: Int = 0
    /**
     * True while the grid holds files of a new, unsaved image set. onDestroy then deletes them,
     * and the first successful camera or crop result saves the set and clears the flag.
     */
    private var createNew: Boolean = false
    private lateinit var tempFile: File
    /**
     * Tile image views in row-major order, so position i shows imageInfo.getFilename(i);
     * buildImageGrid fills it and updateTile indexes into it.
     */
    private val imageViews = ArrayList<ImageView>()
    private lateinit var cameraPermission: PermissionRequester

    val adManager = AdManager()

    class StreamCopier {
        // Copies in 1024-byte chunks until read returns -1 and leaves both streams open for the
        // caller to close; a null input stream throws NullPointerException on the first read.
        fun copy(inputStream: InputStream?, outputStream: OutputStream) {
            val bytes = ByteArray(1024)
            var read: Int
            while (true) {
                read = inputStream!!.read(bytes)
                if (read == -1) {
                    break
                }
                outputStream.write(bytes, 0, read)
            }
        }
    }

    private inner class CollageTask : AsyncTask<Void, Void, Boolean>() {

        private var progressDialog: ProgressDialogFragment? = null

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialogFragment.newInstance(null, getString(R.string.msg_processing), false)
            progressDialog?.show(supportFragmentManager)
        }

        // draws every tile into one 3200x3200 image and saves it
        override fun doInBackground(vararg params: Void): Boolean? {
            var result = false
            try {
                System.gc()
                val image = Bitmap.createBitmap(3200, 3200, Bitmap.Config.ARGB_8888)
                val work = image.copy(Bitmap.Config.ARGB_8888, true)
                val canvas = Canvas(work)
                canvas.drawColor(Color.WHITE)
                val cols = imageInfo.cell
                val rows = imageInfo.cell
                // Side length of one tile in the 3200 px output: cell 4 gives 800 px.
                val padding = 3200 / cols
                val total = cols * rows
                for (i in 0 until total) {
                    // Tile i goes to column i % rows and row i / cols, which agree because the
                    // grid is square; with cell 4, tile 6 is drawn at x 1600, y 800.
                    val x = work.width / cols * (i % rows)
                    val y = work.height / rows * (i / cols)
                    val tileBitmap = BitmapFactory.decodeFile(getFileStreamPath(imageInfo.getFilename(i)).absolutePath)
                    // Tile size over source width makes each tile fill its cell horizontally: a
                    // 400 px wide tile with cell 4 gets scale 2. Scaling around (x, y) keeps the
                    // translated top-left corner in place.
                    val scale = padding.toFloat() / tileBitmap.width
                    val matrix = Matrix()
                    matrix.setTranslate(x.toFloat(), y.toFloat())
                    matrix.postScale(scale, scale, x.toFloat(), y.toFloat())
                    canvas.drawBitmap(tileBitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG))
                    // Recycling each tile right after drawing means only one decoded tile is held
                    // at a time next to the canvas.
                    tileBitmap.recycle()
                }
                // getFileStreamPath resolves inside filesDir, so the collage is written as a
                // quality-100 JPEG to the same path that tempFile names.
                val file = getFileStreamPath("image_file_")
                ImageFileUtils.saveJpeg(work, file.absolutePath, 100)
                work.recycle()
                result = true
            } catch (e: OutOfMemoryError) {
                val error = e.message
                if (error != null) {
                    Logger.info(error)
                }
            } catch (e: IOException) {
                val error = e.message
                if (error != null) {
                    Logger.info(error)
                }
            } finally {
                System.gc()
            }
            return result
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            showCollageResult(result!!)
        }

        private fun showCollageResult(result: Boolean) {
            if (progressDialog!!.showsDialog) {
                progressDialog!!.dismissAllowingStateLoss()
            }
            if (result) {
                // An OK result under 4099 finishes this activity in onActivityResult.
                startActivityForResult(Intent(applicationContext, ActivityPostView::class.java), 4099)
            } else {
                MediaUtils.runToastText(activity, getString(R.string.msg_low_memory))
            }
        }
    }

    private val permissionCallback = object : PermissionRequester.PermissionResultListener {

        override fun onPermissionGranted(permission: String) {
            openCamera()
        }

        // After a permanent denial the camera can only be allowed in the app settings, which the
        // settings dialog offers.
        override fun onPermissionResult(permission: String, permanentlyDenied: Boolean) {
            if (permanentlyDenied) {
                PermissionRequester.showSettingsDialog(this@ActivityCreate)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        val bundle = intent.extras
        // Without extras or an image_info entry there is nothing to edit, so the activity closes
        // at once.
        if (bundle == null) {
            finish()
            return
        }
        val imageInfo = bundle.get("image_info") as ImageInfo2?
        if (imageInfo == null) {
            finish()
            return
        }
        this.imageInfo = imageInfo
        val isCreateNew: Boolean
        val selectedIndex: Int
        // On recreation the saved flag and index take precedence over the intent, so a set already
        // saved is not treated as new again and deleted on destroy.
        if (savedInstanceState != null) {
            isCreateNew = savedInstanceState.getBoolean("is_create_new")
            selectedIndex = savedInstanceState.getInt("index")
        } else {
            isCreateNew = bundle.getBoolean("create_new")
            selectedIndex = 0
        }
        this.createNew = isCreateNew
        this.selectedIndex = selectedIndex
        setContentView(R.layout.activity_create)

        // set width of image choose layout
        val imageChooseLayout = findViewById<View>(R.id.imageContainer)
        val windowWidth = DisplayUtil.getWindowWidth(this)
        // The tile area is made square, as wide as the window.
        imageChooseLayout.layoutParams.width = windowWidth
        imageChooseLayout.layoutParams.height = windowWidth
        this.tempFile = File(filesDir, "image_file_")
        buildImageGrid()

        // 8192 is the request code; onRequestPermissionsResult forwards results here so the
        // requester can call permissionCallback.
        this.cameraPermission = PermissionRequester(this, Manifest.permission.CAMERA,
                8192, permissionCallback)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.tile, menu)
        return true
    }

    override fun onDestroy() {
        adManager.destroy()
        // Only a set that is still new is deleted; once it has been saved after an edit, its files
        // are kept.
        if (createNew) {
            Logger.debug("ファイル破棄")
            imageInfo.cleanup(this.applicationContext)
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        adManager.pause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        cameraPermission.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        PurchaseManager.checkPurchaseState("premium_option", object : PurchaseManager.PurchaseStateCallback {
            override fun onResult(paid: Boolean) {
                PrefsHelper.setBoolean(applicationContext, "premium_option", paid)
                refreshAds()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("is_create_new", createNew)
        outState.putInt("index", selectedIndex)
    }

    private fun buildImageGrid() {
        // Clearing first keeps position i of imageViews equal to tile i.
        imageViews.clear()

        val container = findViewById<View>(R.id.imageContainer)
        val tiles = findViewById<TableLayout>(R.id.imageTableLayout)
        val buttons = findViewById<TableLayout>(R.id.buttonTableLayout)
        val cols = imageInfo.cell
        val rows = imageInfo.cell
        // Each cell gets an equal share of the width inside the container's horizontal padding: a
        // 1080 px window with no padding and cell 3 gives 360 px cells.
        val width = (DisplayUtil.getWindowWidth(this) - container.paddingLeft - container.paddingRight) / cols
        for (y in 0 until rows) {
            val buttonRow = TableRow(this)
            val tileRow = TableRow(this)
            for (x in 0 until cols) {
                // Two tables are built in step, sharing the row-major index: a clickable layer
                // tagged with the index and an image layer showing that tile's file.
                val i = cols * y + x
                val button = ImageView(this)
                button.tag = Integer.toString(i)
                button.setOnClickListener(this)
                button.setBackgroundResource(R.drawable.selector_bg_tile)
                buttonRow.addView(button, width, width)

                val tile = ImageView(this)
                tile.setImageDrawable(BitmapDrawable(resources, BitmapFactory.decodeFile(getFileStreamPath(imageInfo.getFilename(i)).absolutePath)))
                imageViews.add(tile)
                tileRow.addView(tile, width, width)

            }
            buttons.addView(buttonRow)
            tiles.addView(tileRow)
        }
    }

    override fun onClick(view: View) {
        if (view.tag != null) {
            // The tag is the tile index string set in buildImageGrid; a view without a tag throws.
            selectedIndex = Integer.parseInt(view.tag.toString())
            val cameraItem = popup.PopupItem(R.id.action_camera, getString(R.string.action_camera), R.drawable.ic_10device_access_camera)
            val galleryItem = popup.PopupItem(R.id.action_gallery, getString(R.string.action_gallery), R.drawable.ic_5_content_picture)
            val menu = popup.ItemMenuBuilder(this, 0)
            menu.setBackgroundColor(Color.BLACK)
            menu.setTextColor(Color.WHITE)
            menu.setDividerEnabled(true)
            menu.setDividerColor(Color.WHITE)
            menu.addItem(cameraItem)
            menu.addItem(galleryItem)
            menu.setAnimation(popup.ItemMenuBuilder.AnimationType.GROW_FROM_CENTER)
            menu.setOnItemSelectedListener { item ->
                when (item.id) {
                    // The camera goes through the permission requester, which calls openCamera
                    // once access is granted; the gallery asks for no permission here.
                    R.id.action_camera -> cameraPermission.request()
                    R.id.action_gallery -> startGalleryPicker()
                }
            }
            menu.show(view)

        } else {
            throw RuntimeException("unknown view")
        }
    }

    private fun openCamera() {
        val intent = Intent(applicationContext, ActivityCamera::class.java)
        intent.putExtra("index", selectedIndex)
        intent.putExtra("image_info", imageInfo)
        startActivityForResult(intent, 4096)
    }

    private fun startGalleryPicker() {
        // The picked image comes back under 4097 and is copied to tempFile before cropping.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, 4097)
    }

    private fun startCrop() {
        val intent = Intent(applicationContext, ActivityCrop::class.java)
        intent.putExtra("index", selectedIndex)
        intent.putExtra("image_info", imageInfo)
        startActivityForResult(intent, 4098)
    }

    private fun refreshAds() {
        // Non-premium users without a connection get a dialog whose OK leaves the activity.
        if (!PrefsHelper.getBoolean(applicationContext, "premium_option")) {
            if (!VersionInfo.isConnected(applicationContext)) {
                val dialog = AppDialogFragment.newSimpleMessageDialog(getString(R.string.msg_no_connection), getString(android.R.string.ok), false)
                dialog.setCallback(object : AppDialogFragment.DialogCallback {
                    override fun onPositive() {
                        onBackPressed()
                    }

                    override fun onNegative() {

                    }

                    override fun onNeutral() {

                    }
                })
                dialog.show(supportFragmentManager)
            }
        }
        hideIabButton()
        val adContainer = findViewById<FrameLayout>(R.id.adContainer)
        if (PrefsHelper.getBoolean(this, "premium_option")) {
            adContainer.visibility = View.GONE
        } else {
            //広告の初期化
            adManager.attachBanner(this, adContainer)
        }
    }

    fun hideIabButton() {
        if (PrefsHelper.getBoolean(this, "premium_option")) {
            val button = findViewById<Button>(R.id.button_iab)
            button.visibility = View.GONE
        }
    }

    fun onClickIabButton(view: View) {
        startActivity(Intent(this, IABActivity::class.java))
    }

    private fun updateTile(index: Int) {
        val tileImage = BitmapDrawable(resources, BitmapFactory.decodeFile(getFileStreamPath(imageInfo.getFilename(index)).absolutePath))
        val tile = imageViews[index]
        tile.setImageDrawable(null)
        tile.setImageDrawable(tileImage)
        // The new tile scales in from 0 to 1 over 800 ms with an overshoot.
        tile.startAnimation(AnimationFactory.createScaleAnimation(800L, 0f, 1f, OvershootInterpolator()))
        // onActivityResult clears createNew before calling this, so the preview button becomes
        // visible after the first successful edit.
        if (createNew) {
            findViewById<View>(R.id.button_preview).visibility = View.GONE
        } else {
            findViewById<View>(R.id.button_preview).visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 4096 && resultCode == RESULT_OK -> {
                // The first successful edit of a new set replaces the stored set with this one and
                // clears createNew, so onDestroy keeps its files.
                if (createNew) {
                    ImageInfo2.remove(activity)
                    ImageInfo2.save(activity, imageInfo)
                    createNew = false
                }
                updateTile(selectedIndex)

                if (!PrefsHelper.getBoolean(this, "premium_option")) {
                    // Non-premium users get an ad one second after returning from the camera.
                    Handler(mainLooper).postDelayed({
                        // カメラ終了後に広告を表示
                        AdLoader.getInstance().show(this@ActivityCreate, adListener, 5)
                    }, 1000)
                }
            }
            requestCode == 4098 && resultCode == RESULT_OK -> {
                if (createNew) {
                    ImageInfo2.remove(activity)
                    ImageInfo2.save(activity, imageInfo)
                    createNew = false
                }
                updateTile(selectedIndex)

                if (!PrefsHelper.getBoolean(this, "premium_option")) {
                    Handler(mainLooper).postDelayed({
                        // クロップ後に広告を表示
                        AdLoader.getInstance().show(this@ActivityCreate, adListener, 5)
                    }, 1000)
                }
            }
            requestCode == 4097 && resultCode == RESULT_OK -> {
                try {
                    // The content stream is copied into tempFile with both streams closed by use,
                    // and then the crop screen opens; any failure, including a missing data URI,
                    // is only logged and no crop starts.
                    val inputStream = contentResolver.openInputStream(data!!.data!!)
                    FileOutputStream(tempFile).use { outputStream ->
                        inputStream.use { STREAM_COPIER.copy(it, outputStream) }
                    }
                    startCrop()
                } catch (e: Exception) {
                    Logger.info("Error while creating temp file")
                }
            }
            requestCode == 4099 && resultCode == RESULT_OK -> {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    fun onClickSaveButton(view: View) {
        // Only shows a message and writes nothing; its OK goes back.
        val dialog = AppDialogFragment.newSimpleMessageDialog(getString(R.string.saved_data), "OK", false)
        dialog.setCallback(object : AppDialogFragment.DialogCallback {
            override fun onPositive() {
                onBackPressed()
            }

            override fun onNegative() {

            }

            override fun onNeutral() {

            }
        })
        dialog.show(supportFragmentManager)
    }

    fun onClickPreviewButton(view: View) {
        CollageTask().execute()
    }

    /**
     * When an ad closes, a snackbar offers an action that opens the purchase screen.
     */
    private val adListener = object : AdLoader.AdListener() {
        override fun onAdClosed() {
            MediaUtils.showSnackbarWithAction(this@ActivityCreate, getString(R.string.snackbar_message), getString(R.string.snackbar_detail)) { view ->
                startActivity(Intent(this@ActivityCreate, IABActivity::class.java))
            }
        }
    }

    companion object {

        /**
         * JvmField exposes the shared copier as a plain static field.
         */
        @JvmField
        val STREAM_COPIER = StreamCopier()
    }
}
