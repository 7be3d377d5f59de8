package view

import android.content.Context
import android.view.TextureView
import android.view.View

/** The camera preview's view; it is hidden while the camera is paused so no stale frame shows. */
class CameraTextureView(context: Context?) : TextureView(context!!) {
    fun resume() {
        visibility = View.VISIBLE
    }

    /**
     * INVISIBLE, unlike GONE, keeps the layout size, so the preview area does not collapse.
     */
    fun pause() {
        visibility = View.INVISIBLE
    }
}
