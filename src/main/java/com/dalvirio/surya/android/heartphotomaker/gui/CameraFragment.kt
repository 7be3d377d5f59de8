/*
 * Runs a single-shot camera screen. onViewCreated reads the target tile index and ImageInfo2 from
 * the activity extras and builds the CameraOrientation and CameraController. onResume rebuilds the
 * texture view and opens the camera, and onPause tears both down again. A capture tap either
 * focuses and shoots at once, or starts a countdown on the main Handler that steps once a second.
 * takePicture grabs the preview frame, releases the camera and, once a location arrives, runs
 * SaveImageTask; that task crops the frame, may save a JPEG, writes the scaled PNG tile and
 * finishes the activity. onPrepareOptionsMenu reads flashState and canSwitchCamera after each
 * invalidateOptionsMenu call.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import config.AdInitializer
import app.prefs.PrefsHelper
import app.selvatra.AppDialogFragment
import app.selvatra.CameraHelper
import app.selvatra.CameraOrientation
import app.selvatra.ImageFileUtils
import app.selvatra.ImageUtils
import app.selvatra.LocationHelper
import app.selvatra.MediaUtils
import app.selvatra.PermissionRequester
import app.selvatra.ProgressDialogFragment
import popup.ItemMenuBuilder
import popup.PopupItem
import preview.CameraPreview
import app.util.DateFormatter
import app.util.DisplayUtil
import app.util.ImageItem
import app.util.Logger
import view.CameraTextureView
import com.dalvirio.surya.android.heartphotomaker.R
import com.dalvirio.surya.android.heartphotomaker.model.ImageInfo2
import com.dalvirio.surya.android.heartphotomaker.model.Resolution
import java.io.File
import java.io.IOException
import java.util.Date

/**
 * The host must implement CameraCallbackProvider, which onAttach checks. The fragment also serves
 * as the click listener for the capture and timer buttons.
 */
class CameraFragment : Fragment(), View.OnClickListener {

    companion object {

        private val TAG: String = CameraFragment::class.java.simpleName

        val logTag: String
            get() = TAG

        fun newInstance(): CameraFragment = CameraFragment()
    }

    /**
     * Host-side hooks. attachFragment is called from onAttach with this fragment. onResume is
     * called at the end of every setupCamera, after the preview restart has been tried.
     */
    interface CameraCallback {

        fun attachFragment(fragment: CameraFragment)

        fun onResume()
    }

    /**
     * Looked up on the attaching Context. If its cameraCallback is null, attachFragment is
     * skipped.
     */
    interface CameraCallbackProvider {

        val cameraCallback: CameraCallback?

    }

    private var callback: CameraCallback? = null

    /**
     * A new one is created in each setupCamera and dropped in releaseCamera. openAndConfigure
     * starts it and CameraController.releaseCamera releases it, so it must exist whenever a camera
     * is opened.
     */
    private var preview: CameraPreview? = null

    /**
     * Built in onViewCreated, or earlier by onCreateOptionsMenu if the menu is created first. It
     * opens cameras and reports their count, facing and display orientation.
     */
    private var cameraInfo: CameraOrientation? = null

    /**
     * Created once in onViewCreated. onClick, focusByMode and takePicture return early while it,
     * or its camera, is null.
     */
    private var controller: CameraController? = null

    private var textureView: CameraTextureView? = null

    private var squareMask: View? = null

    private var guideImage: ImageView? = null

    private var timerButton: ImageView? = null

    private var timerText: TextView? = null

    private var autoSaveBox: CheckBox? = null

    private var captureButton: View? = null

    /**
     * The tile of imageInfo that this capture fills, read from the "index" extra. It selects both
     * the guide drawable and the PNG filename.
     */
    private var imageIndex: Int = 0

    private var imageInfo: ImageInfo2? = null

    private var shutterOverlay: View? = null

    private var textureContainer: ViewGroup? = null

    /**
     * 0 hides the flash menu item, 1 shows the flash-on icon (torch lit) and 2 shows the flash-off
     * icon. onPrepareOptionsMenu reads it.
     */
    private var flashState: Int = 0

    private var writePermissionRequester: PermissionRequester? = null

    private var locationPermissionRequester: PermissionRequester? = null

    /**
     * Handles the storage-permission request made when auto-save is ticked before Android 10. On
     * those versions the auto-save preference is turned on only from here.
     */
    private val writePermissionListener = object : PermissionRequester.PermissionResultListener {
        override fun onPermissionResult(permission: String, permanentlyDenied: Boolean) {
            // Whatever permanentlyDenied says, this path unticks the checkbox and clears the
            // stored setting, so the two stay in step.
            autoSaveBox?.isChecked = false
            PrefsHelper.setAutoSave(
                    requireContext(),
                    false
            )
        }

        override fun onPermissionGranted(permission: String) {
            PrefsHelper.setAutoSave(
                    requireContext(),
                    true
            )
            // A grant leads straight into the location request, so the saved JPEG can carry a
            // location in its EXIF data.
            if (!LocationHelper.hasLocationPermission(requireContext())) {
                locationPermissionRequester?.request()
            }
        }
    }

    /**
     * Location results need no reaction here. takePicture calls LocationHelper.requestLocation at
     * each capture without checking the grant.
     */
    private val locationPermissionListener: PermissionRequester.PermissionResultListener = NoOpPermissionListener()

    /**
     * openAndConfigure sets this for the current camera. layoutPreview dereferences it, so it must
     * be set before that call.
     */
    private var previewSize: Camera.Size? = null


    // --- timer ---

    private val handler = Handler(Looper.getMainLooper())

    /**
     * The count still to show, set by startCountdown and decremented by countdownRunnable.
     */
    private var timerSeconds: Int = 0

    /**
     * Each run first removes any pending copy of itself, so only one tick is ever queued. For 2:
     * it shows "2" and leaves 1; a second later it shows "1" and leaves 0; a second later it calls
     * focusByMode. A setting of N therefore shoots after N seconds.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            handler.removeCallbacks(this)
            if (timerSeconds == 0) {
                focusByMode()
            } else {
                val animation = AnimationUtils.loadAnimation(
                        requireActivity().applicationContext, R.anim.timer
                )
                timerText!!.startAnimation(animation)

                timerText!!.text = timerSeconds.toString()
                timerSeconds--
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * True only when the device has both a front and a back camera and no countdown has started.
     * It controls the switch-camera menu item.
     */
    private var canSwitchCamera = false

    /**
     * Runs once per capture. onPreExecute shows a progress dialog, doInBackground does the bitmap
     * and file work off the main thread, and onPostExecute dismisses the dialog and always
     * finishes the activity, with RESULT_OK only on success.
     */
    internal inner class SaveImageTask(
            sourceBitmap: Bitmap,
            private var location: Location?
    ) : AsyncTask<Void, Void, Boolean>() {

        private var bitmap = sourceBitmap

        private var progressDialog: ProgressDialogFragment? = null

        override fun doInBackground(vararg params: Void): Boolean {
            var result = false
            try {
                // cropping to square
                val width = bitmap.width
                // Keeps the top-left width-by-width square. layoutPreview leaves exactly that area
                // visible above squareMask.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, width)

                val dateString = DateFormatter.format(
                        Date(), "yyyyMMddHHmmss"
                )
                // The timestamp goes down to the second, so two captures in the same second would
                // get the same name.
                val filename = "heart_$dateString.jpg"
                // Auto-save only controls the extra full-size JPEG copy. The PNG tile below is
                // written either way.
                if (PrefsHelper.isAutoSave(requireActivity().applicationContext)) {
                    if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                        // On Android 10 and later, the JPEG is first written to one fixed
                        // app-private file and tagged with EXIF data. It is then handed to
                        // ImageItem.saveImage under the timestamped name. Every capture reuses
                        // this same private file.
                        val file = requireActivity().getFileStreamPath("privateFile")
                        ImageFileUtils.saveJpeg(
                                bitmap, file.absolutePath, 85
                        )

                        ImageUtils.writeExifMetadata(
                                file.absolutePath, location
                        )

                        val uri = Uri.fromFile(file)
                        val saved = ImageItem.saveImage(
                                requireContext(),
                                uri,
                                filename,
                                ImageItem.MimeType.Jpeg
                        )
                        // A failed copy is only logged; it does not make the task fail.
                        if (!saved) {
                            Logger.info("failed to save image")
                        }
                    } else {
                        // Before Android 10, the file goes straight into a folder on external
                        // storage. This needs the WRITE_EXTERNAL_STORAGE grant that the checkbox
                        // requests.
                        val storageRoot = Environment.getExternalStorageDirectory().toString()
                        val dirpath = storageRoot + File.separator + "SelvaTraMaker"

                        val dir = File(dirpath)
                        ImageFileUtils.ensureDirectory(
                                dir
                        )

                        val file = File(dir, filename)
                        ImageFileUtils.saveJpeg(
                                bitmap,
                                file.absolutePath,
                                85
                        )

                        ImageUtils.writeExifMetadata(
                                file.absolutePath,
                                location
                        )

                        // Registers the new file with the media scanner as a JPEG.
                        MediaUtils.scanMediaFile(
                                requireActivity().applicationContext,
                                file.absolutePath, "image/jpeg"
                        )
                    }
                }

                // convert to heart image
                val cell = imageInfo!!.cell
                // The tile edge is the pixel() value divided by cell, with integer truncation. For
                // instance, a pixel() of 3000 and a cell of 4 give a 750-pixel square tile.
                val size = Resolution.Mp10.pixel() / cell
                val cellBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)
                // The tile is stored in internal app files under the name imageInfo gives for
                // imageIndex. Any older file there is deleted first; a failed delete is only
                // logged.
                val pngFile = requireActivity().getFileStreamPath(imageInfo!!.getFilename(imageIndex))
                if (!pngFile.delete()) {
                    Logger.warn("")
                }
                ImageFileUtils.savePng(
                    cellBitmap,
                    pngFile.absolutePath
                )

                // Reached only when every step above completed. Any caught error leaves result
                // false.
                result = true

            } catch (oom: OutOfMemoryError) {
                oom.message?.let {
                    Logger.info(it)
                }
            } catch (err: IOException) {
                err.message?.let {
                    Logger.info(it)
                }
            } catch (err: NullPointerException) {
                err.message?.let {
                    Logger.info(it)
                }
            } finally {
                // Runs on success and failure alike, once the large bitmaps are no longer in use.
                System.gc()
            }
            return result
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // progressDialog is set in onPreExecute, which AsyncTask always runs before this on
            // the main thread.
            if (progressDialog!!.showsDialog) {
                progressDialog!!.dismissAllowingStateLoss()
            }

            // If the fragment has been detached in the meantime, there is no activity to finish
            // and the result is dropped.
            val activity = this@CameraFragment.activity ?: return
            if (result == true) {
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            } else {
                // Every caught failure, whether memory, IO or null, is reported with the
                // low-memory message.
                MediaUtils.runToastText(
                        activity, getString(R.string.msg_low_memory)
                )
                activity.finish()
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialogFragment.newInstance(
                    null, getString(R.string.msg_processing), false
            )
            progressDialog?.show(fragmentManager!!)
        }
    }

    /**
     * Used for FOCUS_MODE_AUTO, and as the retry path of continuousAutoFocus.
     */
    fun autoFocus() {
        try {
            // The success flag is ignored, so a picture is taken even when focusing fails. A camera
            // that throws on autofocus shoots without focusing.
            controller!!.getCamera()!!.autoFocus { success, _ -> takePicture() }
        } catch (ignore: RuntimeException) {
            // camera or app state error
            takePicture()
        }
    }


    /**
     * Used for FOCUS_MODE_CONTINUOUS_PICTURE. A successful focus shoots at once. A failed one
     * switches the camera to FOCUS_MODE_AUTO and runs autoFocus; if that switch is refused, it
     * shoots unfocused.
     */
    fun continuousAutoFocus() {
        try {
            controller!!.getCamera()!!.autoFocus { success, camera ->
                if (success) {
                    takePicture()
                } else {
                    if (controller!!.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        autoFocus()
                    } else {
                        takePicture()
                    }
                }
            }
        } catch (ignore: RuntimeException) {
            // camera or app state error
            takePicture()
        }
    }

    /**
     * Called from onViewCreated, so imageInfo and imageIndex must already be read from the extras
     * before the guide drawable is built.
     */
    fun bindViews(view: View) {
        shutterOverlay = view.findViewById(
                R.id.imageView_shutterAnimation
        )
        squareMask = view.findViewById(R.id.squareMask)
        guideImage = view.findViewById(R.id.imageView_guide)
        guideImage?.let {
            it.setImageDrawable(
                    ImageUtils.createGuideDrawable(
                            requireActivity(),
                            imageIndex,
                            imageInfo!!
                    )
            )
        }

        captureButton = view.findViewById(R.id.button_capture)
        captureButton?.setOnClickListener(this)
        timerButton = view.findViewById(R.id.button_timer)
        timerButton?.setOnClickListener(this)
        timerText = view.findViewById(R.id.textView_timer)
        // Sets the icon from the stored timer value. A value other than 0, 2, 5 or 10 throws here.
        updateTimerIcon()

        autoSaveBox = view.findViewById(R.id.checkBoxAutoSave)
        autoSaveBox?.let {
            it.isChecked = PrefsHelper.isAutoSave(
                    requireContext()
            )
        }
        // Unticking clears the setting at once. Ticking on Android 10 and later sets it directly
        // and then asks for location. On earlier versions it only starts the storage request and
        // leaves the setting to writePermissionListener.
        autoSaveBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                    PrefsHelper.setAutoSave(
                            requireActivity().applicationContext,
                            true
                    )

                    if (!LocationHelper.hasLocationPermission(requireContext())) {
                        locationPermissionRequester?.request()
                    }
                } else {
                    writePermissionRequester?.request()
                }
            } else {
                PrefsHelper.setAutoSave(
                        requireActivity().applicationContext,
                        false
                )
            }
        }
    }

    /**
     * Owns the one open Camera for the fragment. Each parameter access is wrapped in a try block,
     * so failures come back as null, false or a log line rather than as exceptions.
     */
    internal inner class CameraController {

        private var camera: Camera? = null

        /**
         * Starts from the id CameraHelper last stored. openAndConfigure writes it back after a
         * successful open, so the choice survives restarts.
         */
        private var cameraId: Int = CameraHelper.getCameraId(requireContext())

        /**
         * Returns null and logs the message when opening throws; the caller decides what null
         * means.
         */
        fun openCamera(cameraId: Int): Camera? {
            var camera: Camera? = null
            try {
                camera = cameraInfo!!.openCamera(cameraId)
            } catch (err: Exception) {
                err.localizedMessage?.let {
                    Logger.info(it)
                }
            }

            return camera
        }

        /**
         * Null when no camera is open or reading the parameters throws.
         */
        fun getFlashMode(): String? {
            var mode: String? = null
            if (camera != null) {
                try {
                    val parameters = camera!!.parameters
                    mode = parameters.flashMode
                } catch (err: RuntimeException) {
                    err.message?.let {
                        Logger.info(it)
                    }
                }

            }
            return mode
        }

        fun getFocusMode(): String? {
            var mode: String? = null
            if (camera != null) {
                try {
                    val parameters = camera!!.parameters
                    mode = parameters.focusMode
                } catch (err: RuntimeException) {
                    err.message?.let {
                        Logger.info(it)
                    }
                }

            }
            return mode
        }

        fun getCamera(): Camera? = camera

        /**
         * False when there is no camera, when the supported list is null, or when reading the
         * parameters throws.
         */
        fun isFlashModeSupported(flashMode: String): Boolean {
            if (camera == null) return false
            var result = false
            try {
                val parameters = camera!!.parameters
                val flashModes = parameters.supportedFlashModes ?: return false
                result = flashModes.contains(flashMode)
            } catch (ignored: RuntimeException) {
            }

            return result
        }

        fun isFocusModeSupported(focusMode: String): Boolean {
            if (camera == null) return false
            var result = false
            try {
                val parameters = camera!!.parameters
                val focusModes = parameters.supportedFocusModes ?: return false
                result = focusModes.contains(focusMode)
            } catch (ignored: RuntimeException) {
            }

            return result
        }

        fun stopPreview() {
            releaseCamera()
        }

        /**
         * Re-enables capture, because onClick disables it for the length of a shot. On failure it
         * shows the error dialog, whose OK button finishes the activity.
         */
        fun restartPreview() {
            if (openAndConfigure(cameraId)) {
                captureButton!!.isEnabled = true
            } else {
                showCameraErrorDialog()
            }
        }

        /**
         * The preview is released before the camera, and the preview callback is cleared before
         * release. Errors in either step are swallowed. camera is nulled regardless, so later
         * calls see no camera.
         */
        fun releaseCamera() {
            if (camera != null) {
                preview!!.release()
                try {
                    camera!!.setPreviewCallback(null)
                    camera!!.release()
                } catch (ignored: RuntimeException) {
                }

                camera = null
            }
        }

        /**
         * Does nothing when there is no camera or the mode is unsupported.
         */
        fun setFlashMode(mode: String) {
            if (camera == null) return
            if (isFlashModeSupported(mode)) {
                try {
                    val parameters = camera!!.parameters
                    parameters.flashMode = mode
                    camera!!.parameters = parameters
                } catch (err: RuntimeException) {
                    err.message?.let {
                        Logger.info(it)
                    }
                }

            }
        }

        /**
         * True only when the mode is supported and the new parameters were accepted.
         * continuousAutoFocus relies on this to choose between autoFocus and shooting at once.
         */
        fun setFocusMode(mode: String): Boolean {
            if (camera == null) return false

            var result = false
            if (isFocusModeSupported(mode)) {
                try {
                    val parameters = camera!!.parameters
                    parameters.focusMode = mode
                    camera!!.parameters = parameters
                    result = true
                } catch (err: RuntimeException) {
                    err.message?.let {
                        Logger.info(it)
                    }
                }

            }
            return result
        }

        /**
         * Opens, sizes, focuses and starts one camera, and returns true only if every step passed.
         * The order matters: previewSize must be set before layoutPreview, and the size is written
         * to the parameters before startPreview.
         */
        fun openAndConfigure(cameraId: Int): Boolean {
            var result = false
            try {
                val cam = openCamera(cameraId)
                // Stored even when null, so a failed open leaves no stale reference.
                this.camera = cam
                if (cam == null) {
                    return false
                }
                val parameters = cam.parameters
                val previewSizes = parameters.supportedPreviewSizes
                if (previewSizes == null) {
                    return false
                }

                val size = CameraHelper.choosePreviewSize(parameters)

                this@CameraFragment.previewSize = size
                // Resizes the container to the chosen size's aspect ratio before any frames
                // arrive.
                layoutPreview()

                parameters.setPreviewSize(size.width, size.height)

                cam.parameters = parameters

                // Preference order is continuous video, then continuous picture, then auto. With
                // none supported, the camera's current mode is kept. For continuous video,
                // focusByMode later shoots without a focus pass.
                if (isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                } else if (isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                } else if (isFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)
                } else {
                    Logger.debug("そのまま利用")
                }

                val displayOrientation = cameraInfo!!.getDisplayOrientation(requireActivity(), cameraId)
                val info = CameraOrientation.CameraInfoHolder()
                cameraInfo!!.getCameraInfo(cameraId, info)
                // Front-facing cameras are shown mirrored.
                val mirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                preview!!.startPreview(cam, displayOrientation, mirror, false)

                CameraHelper.setCameraId(requireContext(), cameraId)

                // Reads the new camera's flash support, so the menu shows or hides the flash item
                // to match.
                updateFlashState()
                result = true
            } catch (err: RuntimeException) {
                err.message?.let {
                    Logger.info(it)
                }
            }

            return result
        }

        /**
         * Steps to the next id modulo the camera count: with two cameras, id 1 becomes 0 and id 0
         * becomes 1. The old camera is released first. A count of zero or a failed open ends in
         * the error dialog.
         */
        fun switchCamera() {
            releaseCamera()

            val cameraCount = cameraInfo!!.getCameraCount()
            if (cameraCount == 0) {
                showCameraErrorDialog()
                return
            }
            cameraId = (cameraId + 1) % cameraCount

            if (!openAndConfigure(cameraId)) {
                showCameraErrorDialog()
            }
        }
    }

    /**
     * Called from every onResume. The texture view and CameraPreview are built anew, because
     * releaseCamera removed the old ones on pause. preview must exist before restartPreview, which
     * starts it.
     */
    fun setupCamera(view: View) {
        textureContainer = view.findViewById(R.id.textureViewContainer)
        if (textureContainer != null) {
            textureContainer!!.removeAllViews()
        }

        textureView = CameraTextureView(activity)
        textureContainer?.addView(
                textureView,
                FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        )

        preview = CameraPreview(activity)
        preview!!.attach(textureView)

        // Resets the controls that a countdown disabled or showed.
        timerText!!.visibility = View.GONE
        timerButton!!.isEnabled = true
        autoSaveBox!!.isEnabled = true

        updateCameraSwitch()

        textureView!!.resume()
        controller!!.restartPreview()

        // Runs after the restart attempt, whether it succeeded or not. callback comes from
        // onAttach.
        callback!!.onResume()
    }

    /**
     * The reverse of setupCamera, called from onPause. Pending countdown ticks are removed, so a
     * timer started before pausing cannot fire a shot on a released camera.
     */
    fun releaseCamera() {
        controller!!.stopPreview()

        textureView!!.pause()
        textureContainer!!.removeView(textureView)
        textureView = null

        preview = null

        handler.removeCallbacks(countdownRunnable)
    }

    /**
     * invalidateOptionsMenu leads to onPrepareOptionsMenu, which applies canSwitchCamera to the
     * menu item.
     */
    fun updateCameraSwitch() {
        canSwitchCamera = cameraInfo!!.hasFrontCamera() && cameraInfo!!.hasBackCamera()
        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Accepts only the four values that showTimerMenu can store; any other stored value throws
     * IllegalStateException.
     */
    fun updateTimerIcon() {
        when (PrefsHelper.getTimerSeconds(requireActivity().applicationContext)) {
            0 -> timerButton?.setImageResource(R.drawable.ic_timer_off)
            2 -> timerButton?.setImageResource(R.drawable.ic_timer_2s)
            5 -> timerButton?.setImageResource(R.drawable.ic_timer_5s)
            10 -> timerButton?.setImageResource(R.drawable.ic_timer_10s)
            else -> throw IllegalStateException("unknown timer sec")
        }
    }

    /**
     * Preview sizes are landscape, so width and height swap for a portrait screen. With a
     * 1080-pixel-wide window and a 1920x1080 preview, the container becomes 1080*1920/1080 = 1920
     * pixels high. The mask then starts 1080 down and is 840 high, leaving a 1080 square on top;
     * the guide image covers that square and SaveImageTask crops to it.
     */
    fun layoutPreview() {
        val screenWidth = DisplayUtil.getWindowWidth(requireActivity())
        val newPreviewHeight =
                (screenWidth * previewSize!!.width.toFloat() / previewSize!!.height).toInt()

        textureContainer!!.layoutParams.height = newPreviewHeight
        squareMask!!.layoutParams.height = newPreviewHeight - screenWidth

        (squareMask!!.layoutParams as FrameLayout.LayoutParams).setMargins(
                0, screenWidth, 0, 0
        )
        guideImage!!.layoutParams.height = screenWidth
    }

    /**
     * Pressing OK finishes the activity; the other buttons do nothing.
     */
    fun showCameraErrorDialog() {
        val dialog = AppDialogFragment.newSimpleMessageDialog(
                getString(R.string.msg_camera_error),
                getString(android.R.string.ok),
                false
        )
        dialog.setCallback(object : AppDialogFragment.DialogCallback {
            override fun onPositive() {
                requireActivity().finish()
            }

            override fun onNegative() {
            }

            override fun onNeutral() {
            }
        })
        dialog.show(childFragmentManager)
    }

    /**
     * Selecting an item stores 0, 2, 5 or 10 seconds and refreshes the icon. onClick reads the
     * stored value at the next capture.
     */
    fun showTimerMenu(v: View) {
        val popup = ItemMenuBuilder(requireActivity(), 1)
        popup.setBackgroundColor(Color.BLACK)
        popup.setTextColor(Color.WHITE)
        popup.setOutsideTouchable(true)
        popup.setDividerColor(Color.WHITE)
        popup.setAnimation(ItemMenuBuilder.AnimationType.GROW_FROM_CENTER)

        val itemOff = PopupItem(R.id.timer_off, "OFF", R.drawable.ic_timer_off)
        val item2s = PopupItem(R.id.timer_2s, "2 sec", R.drawable.ic_timer_2s)
        val item5s = PopupItem(R.id.timer_5s, "5 sec", R.drawable.ic_timer_5s)
        val item10s = PopupItem(R.id.timer_10s, "10 sec", R.drawable.ic_timer_10s)
        popup.addItem(itemOff)
        popup.addItem(item2s)
        popup.addItem(item5s)
        popup.addItem(item10s)
        popup.setOnItemSelectedListener { item ->
            val context = requireActivity().applicationContext
            when (item.id) {
                R.id.timer_off -> PrefsHelper.setTimerSeconds(context, 0)
                R.id.timer_2s -> PrefsHelper.setTimerSeconds(context, 2)
                R.id.timer_5s -> PrefsHelper.setTimerSeconds(context, 5)
                R.id.timer_10s -> PrefsHelper.setTimerSeconds(context, 10)
            }
            updateTimerIcon()
        }
        popup.show(v)
    }

    /**
     * Chooses how to focus from the camera's current mode. Auto runs a single autofocus and
     * continuous picture uses continuousAutoFocus. Every other mode, including continuous video,
     * shoots at once. Returns silently when there is no controller or no camera.
     */
    fun focusByMode() {
        val c = controller ?: return
        if (c.getCamera() == null) {
            return
        }
        when (c.getFocusMode()!!) {
            Camera.Parameters.FOCUS_MODE_AUTO -> autoFocus()
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE -> continuousAutoFocus()
            else -> takePicture()
        }
    }

    /**
     * Locks the capture, timer, auto-save and camera-switch controls for the countdown. Nothing on
     * the capture path unlocks them, because the shot ends with SaveImageTask finishing the
     * activity.
     */
    fun startCountdown(sec: Int) {
        captureButton!!.isEnabled = false
        autoSaveBox!!.isEnabled = false
        timerButton!!.isEnabled = false

        canSwitchCamera = false
        requireActivity().invalidateOptionsMenu()

        timerText!!.visibility = View.VISIBLE
        timerSeconds = sec

        // The first tick runs on the next pass of the main loop and shows sec straight away.
        handler.post(countdownRunnable)
    }

    /**
     * The order matters: the frame is copied from the texture view before the camera is released,
     * because release stops the preview. The texture and guide views are then hidden while the
     * location request and the save run.
     */
    fun takePicture() {
        val c = controller ?: return
        if (c.getCamera()==null) return

        // shutter effect
        shutterOverlay!!.setBackgroundColor(-0x66cc4a1b)

        // Posting the reset to the main looper lets the overlay colour show briefly before it
        // clears.
        Handler(Looper.getMainLooper()).post { shutterOverlay?.setBackgroundColor(Color.TRANSPARENT) }

        // vibrate effect
        val vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(20)

        val backup = textureView!!.bitmap!!

        // stop preview
        controller?.releaseCamera()

        textureView?.visibility = View.GONE
        guideImage?.visibility = View.GONE

        // The save starts only inside this callback, with whatever location it supplies, which may
        // be null.
        LocationHelper.requestLocation(
            requireActivity(),
            object : LocationHelper.LocationCallback {
                override fun onLocation(location: Location?) {
                    SaveImageTask(backup, location).execute()
                }
            }
        )
    }

    /**
     * Maps the camera's flash mode to flashState. No controller, or no torch support, gives 0
     * (item hidden). Torch gives 1 and off gives 2, and an empty string gives 0. Any other mode,
     * such as auto, is forced to off and shown as 2.
     */
    fun updateFlashState() {
        val c = controller
        if (c == null) {
            flashState = 0
            requireActivity().invalidateOptionsMenu()
            return
        }
        if (!c.isFlashModeSupported(Camera.Parameters.FLASH_MODE_TORCH)) {
            flashState = 0
            requireActivity().invalidateOptionsMenu()   // action_flash の存在を有効にするため
            return
        }

        when (c.getFlashMode()!!) {
            "" -> {
                flashState = 0
            }
            Camera.Parameters.FLASH_MODE_TORCH -> {
                flashState = 1
            }
            Camera.Parameters.FLASH_MODE_OFF -> {
                flashState = 2
            }
            else -> {
                flashState = 2
                c.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
            }
        }
        requireActivity().invalidateOptionsMenu()   // action_flash の存在を有効にするため
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val provider: CameraCallbackProvider
        // The host context must implement CameraCallbackProvider, or attaching fails with
        // ClassCastException.
        if (context is CameraCallbackProvider) {
            provider = context
        } else {
            throw ClassCastException(
                    context.javaClass.name
                            + " must implements "
                            + CameraCallbackProvider::class.java.simpleName
            )
        }
        callback = provider.cameraCallback
        callback?.attachFragment(this)
    }

    /**
     * Ignores taps while no camera is open. The capture button disables itself at once, so a
     * second tap cannot start another focus pass or countdown.
     */
    override fun onClick(v: View) {
        val c = controller ?: return
        if (c.getCamera() == null) return
        if (v == captureButton) {
            captureButton!!.isEnabled = false

            val context = requireActivity().applicationContext
            when (val time = PrefsHelper.getTimerSeconds(context)) {
                0 -> focusByMode()
                2, 5, 10 -> startCountdown(time)
                else -> throw IllegalStateException("unknown timer sec")
            }
        } else if (v == timerButton) {
            showTimerMenu(v)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // The storage requester exists only before Android 10, where the permission is needed.
        // 8192 and 8193 are the request codes that keep the two requests' results apart.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            Logger.debug("No WRITE_EXTERNAL_STORAGE required for android 10 and later")
        } else {
            writePermissionRequester = PermissionRequester(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    8192,
                    writePermissionListener
            )
        }
        locationPermissionRequester = PermissionRequester(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                8193,
                locationPermissionListener
        )
    }

    override fun onCreateOptionsMenu(
            menu: Menu,
            inflater: MenuInflater
    ) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(
                R.menu.camera,
                menu
        )

        // The menu can be created before onViewCreated builds cameraInfo, so it is made here if
        // still missing.
        if (cameraInfo == null) {
            cameraInfo = CameraOrientation(activity)
        }
        val hasFrontBack = (cameraInfo!!.hasFrontCamera() && cameraInfo!!.hasBackCamera())
        if (hasFrontBack) {
            menu.findItem(R.id.action_switch_camera).isVisible = true
        } else {
            menu.findItem(R.id.action_switch_camera).isVisible = false
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(
                R.layout.fragment_camera,
                container,
                false
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = false
        when (item.itemId) {
            android.R.id.home -> {
                requireActivity().onBackPressed()
                result = true
            }
            R.id.action_flash -> {
                val c = controller
                if (c == null) {
                    return super.onOptionsItemSelected(item)
                }
                // Flash modes other than off, torch or empty fall through without change, because
                // updateFlashState has already forced them off; so does no mode, once a capture has
                // released the camera.
                when (c.getFlashMode()) {
                    "" -> {
                        flashState = 0
                    }
                    Camera.Parameters.FLASH_MODE_OFF -> {
                        c.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
                        flashState = 1
                    }
                    Camera.Parameters.FLASH_MODE_TORCH -> {
                        c.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
                        flashState = 2
                    }
                }
                requireActivity().invalidateOptionsMenu()   // onPrepareOptionsMenu() を呼ぶため
                result = true
            }
            R.id.action_switch_camera -> {
                // openAndConfigure, inside switchCamera, refreshes flashState for the new camera.
                controller?.switchCamera()
                result = true
            }
            else -> result = super.onOptionsItemSelected(item)
        }
        return result
    }

    /**
     * Releasing before super.onPause frees the camera on every pause; onResume reopens it through
     * setupCamera.
     */
    override fun onPause() {
        releaseCamera()
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.action_switch_camera).isVisible = canSwitchCamera     // invalidateOptionsMenu() によりここが呼び出される
        when (flashState) {
            0 -> {
                menu.findItem(R.id.action_flash).isVisible = false
            }
            1 -> {
                menu.findItem(R.id.action_flash).isVisible = true
                menu.findItem(R.id.action_flash).setIcon(R.drawable.ic_10_device_access_flash_on)
            }
            else -> {  // == 2
                menu.findItem(R.id.action_flash).isVisible = true
                menu.findItem(R.id.action_flash).setIcon(R.drawable.ic_10_device_access_flash_off)
            }
        }
    }

    /**
     * The same result arrays go to both requesters and to AdInitializer. Each requester was built
     * with its own request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            // ignored
        } else {
            writePermissionRequester?.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
            )
        }
        locationPermissionRequester?.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        )

        AdInitializer.onPermissionsResult(
                requireActivity(), requestCode, permissions, grantResults
        )
    }

    override fun onResume() {
        super.onResume()
        setupCamera(
            requireView()
        )
    }

    /**
     * Without extras, the activity is asked to finish. imageIndex and imageInfo are set only from
     * the "index" and "image_info" extras.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireActivity().intent.extras
        if (args == null) {
            requireActivity().finish()
        } else {
            imageIndex = args.getInt("index")
            imageInfo = args.get("image_info") as ImageInfo2?
        }

        // cameraInfo and controller must exist before bindViews runs and before onResume calls
        // setupCamera.
        cameraInfo = CameraOrientation(activity)
        controller = CameraController()

        bindViews(view)

        // If auto-save is already on from an earlier session, location permission is requested up
        // front.
        if (PrefsHelper.isAutoSave(requireContext())) {
            if (!LocationHelper.hasLocationPermission(requireContext())) {
                locationPermissionRequester?.request()
            }
        }
    }

}
