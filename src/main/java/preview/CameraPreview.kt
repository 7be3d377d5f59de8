package preview

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import view.CameraTextureView

/**
 * Shows a Camera1 preview in a CameraTextureView. The preview starts as soon as both the camera
 * and the view's surface are there, whichever comes last.
 */
class CameraPreview(context: Context?) : TextureView.SurfaceTextureListener {
    /**
     * Set by attach and kept across release, so the next camera shows in the same view.
     */
    private var textureView: CameraTextureView? = null
    private var camera: Camera? = null

    fun attach(view: CameraTextureView?) {
        textureView = view
        view?.surfaceTextureListener = this
    }

    /**
     * The orientation is set even without a view; mirroring and starting wait for one.
     */
    fun startPreview(camera: Camera, displayOrientation: Int, mirror: Boolean, flag: Boolean) {
        this.camera = camera
        camera.setDisplayOrientation(displayOrientation)
        val view = textureView ?: return
        // A front camera shows a mirror image, as a mirror would.
        val transform = Matrix()
        if (mirror) {
            // Flips about the vertical centre line: with width 1080, x 0 lands at 1080.
            transform.setScale(-1f, 1f, view.width / 2f, 0f)
        }
        view.setTransform(transform)
        // If the surface is not ready yet, onSurfaceTextureAvailable starts the preview later.
        view.surfaceTexture?.let { startOn(it) }
    }

    private fun startOn(surface: SurfaceTexture) {
        // No camera yet: the later startPreview call starts it instead.
        val cam = camera ?: return
        cam.setPreviewTexture(surface)
        cam.startPreview()
    }

    /** Stops the camera's preview; the view stays attached for the next camera, as on a switch. */
    fun release() {
        camera?.stopPreview()
        // Cleared so a surface arriving after release starts nothing.
        camera = null
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        startOn(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        camera?.stopPreview()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
