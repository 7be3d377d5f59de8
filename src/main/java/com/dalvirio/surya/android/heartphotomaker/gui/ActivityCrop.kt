/*
 * Lets the user position a photo inside a square frame and saves the framed part as one cell image
 * of a grid. The cell index and an ImageInfo2 arrive as intent extras, and the photo is always
 * read from one fixed private file. setupImages shows that photo in a MatrixImageView, with a
 * guide overlay for the cell on top. Tapping OK makes startCrop take the view's current matrix and
 * width, release both views, and start SaveCropTask. The task decodes the same file again the same
 * way, draws it through that matrix onto a white square, scales it to the cell size and writes a
 * PNG. The activity then finishes, with RESULT_OK set only on success.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.model.ImageInfo2
import com.dalvirio.surya.android.heartphotomaker.model.Resolution
import com.dalvirio.surya.android.heartphotomaker.widget.MatrixImageView
import app.selvatra.ImageFileUtils
import app.selvatra.ImageUtils
import app.selvatra.MediaUtils
import app.selvatra.ProgressDialogFragment
import image.BitmapLoader
import app.util.DisplayUtil
import java.io.File

/**
 * 画像の切り取り
 */
class ActivityCrop : AppCompatActivity() {

    /**
     * Selects which cell's guide overlay is drawn and which filename from imageInfo the crop is
     * saved under.
     */
    private var cellIndex: Int = 0
    private var matrixImageView: MatrixImageView? = null
    private var overlayView: ImageView? = null
    private lateinit var activity: Activity
    private lateinit var imageFile: File
    private lateinit var imageInfo: ImageInfo2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        val extras = intent.extras
        if (extras == null) {
            finish()
            return
        }

        cellIndex = extras.getInt("index")
        imageInfo = extras.get("image_info") as ImageInfo2
        // The photo always comes from this fixed file name, so it must already exist before this
        // activity starts.
        imageFile = getFileStreamPath("image_file_")

        activity = this@ActivityCrop

        setContentView(R.layout.activity_crop)
        setupImages()
        val imageContainer = findViewById<View>(R.id.imageContainer)
        // The container is made square and 120 px narrower than the window; for example, a 1080 px
        // wide window gives a 960 x 960 container.
        val length = DisplayUtil.getWindowWidth(this) - 120
        imageContainer.layoutParams.width = length
        imageContainer.layoutParams.height = length
    }

    private fun setupImages() {
        matrixImageView = findViewById(R.id.matrixImageView)
        findViewById<View>(R.id.button_ok).setOnClickListener { view: View ->
            view.visibility = View.GONE
            startCrop()
        }

        try {
            // The user's matrix is relative to this upright bitmap, so SaveCropTask repeats
            // exactly these decode and rotate steps to get the same pixel coordinates.
            val bitmap: Bitmap =
                BitmapLoader.decodeBitmap(imageFile.absolutePath, 500, 500)!!
            val matrix = BitmapLoader.createMatrix(imageFile)
            val uprightBitmap = Bitmap.createBitmap(
                bitmap, 0, 0,
                bitmap.width, bitmap.height, matrix, true
            )

            matrixImageView?.setImageBitmap(uprightBitmap)
            matrixImageView?.initMatrix()

            overlayView = findViewById(R.id.imageView_overlay)
            overlayView?.setImageDrawable(
                ImageUtils.createGuideDrawable(this, cellIndex, imageInfo)
            )
        } catch (e: OutOfMemoryError) {
            MediaUtils.showTextToast(activity, e.message)
            finish()
        }
        System.gc()
    }

    /**
     * 切り取り処理を開始する
     */
    private fun startCrop() {
        if (matrixImageView == null) return
        findViewById<View>(R.id.imageContainer).visibility = View.GONE
        // The matrix and width are read first, because the views are released right after to free
        // memory before the background decode.
        val matrix = matrixImageView!!.imageMatrix
        val cropSize = matrixImageView!!.width
        matrixImageView!!.setImageDrawable(null)
        matrixImageView = null
        overlayView!!.setImageDrawable(null)
        overlayView = null
        SaveCropTask(matrix, cropSize).execute()
    }

    /**
     * 切り取った画像をセルとして保存する
     */
    inner class SaveCropTask(private val matrix: Matrix, private val size: Int) :
        AsyncTask<Void?, Void?, Boolean>() {
        /**
         * Created in onPreExecute on the main thread and dismissed in onPostExecute.
         */
        private var progressDialog: ProgressDialogFragment? = null

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog =
                ProgressDialogFragment.newInstance(null, getString(R.string.msg_processing), false)
            progressDialog?.show(supportFragmentManager)
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            var result = false
            try {
                System.gc()

                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

                // A blank square of the view's width is copied into a mutable bitmap so that a
                // Canvas can draw on it.
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val cropBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                val canvas = Canvas(cropBitmap)
                canvas.drawColor(Color.WHITE)

                // Same arguments as in setupImages, so the saved matrix maps onto the same bitmap
                // it was built for.
                val decodedBitmap = BitmapLoader.decodeBitmap(
                    imageFile.absolutePath,
                    500, 500
                )!!
                val exifMatrix = BitmapLoader.createMatrix(imageFile)
                val uprightBitmap =
                    Bitmap.createBitmap(
                        decodedBitmap, 0, 0,
                        decodedBitmap.width, decodedBitmap.height, exifMatrix, true
                    )

                // Drawing through the user's matrix crops to the square: anything outside is
                // clipped, and uncovered areas stay white.
                canvas.drawBitmap(uprightBitmap, matrix, paint)
                // The side is an integer division, so it truncates; for example, if pixel()
                // returned 1000 and cell were 3, each side would be 333 px.
                val newPixel = Resolution.Mp10.pixel() / imageInfo.cell
                val cellBitmap = Bitmap.createScaledBitmap(cropBitmap, newPixel, newPixel, true)
                val cellFile = activity.getFileStreamPath(imageInfo.getFilename(cellIndex))
                // Any earlier image for this cell is removed before the new PNG is written.
                cellFile.delete()

                ImageFileUtils.savePng(cellBitmap, cellFile.absolutePath)

                cellBitmap.recycle()
                uprightBitmap.recycle()
                result = true
            } catch (ignored: OutOfMemoryError) {
            } catch (ignored: Exception) {
            } finally {
                System.gc()
            }
            return result
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            if (progressDialog!!.showsDialog) {
                // State loss is allowed because the task can end after the activity has saved its
                // state.
                progressDialog!!.dismissAllowingStateLoss()
            }
            if (result) {
                setResult(RESULT_OK)
            } else {
                MediaUtils.showTextToast(activity, getString(R.string.msg_low_memory))
            }
            // The activity finishes in both cases; only success sets RESULT_OK.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow behaves like the back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
