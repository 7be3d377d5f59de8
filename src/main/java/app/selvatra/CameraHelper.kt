/*
 * Picks a camera preview size and keeps the chosen camera index in private shared preferences.
 * choosePreviewSize orders the supported sizes by descending area with SizeComparator and takes
 * the first one that meets its height and aspect limits. getCameraId and setCameraId read and
 * write one integer through getPreferences.
 */
package app.selvatra

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Camera
import app.util.Logger
import java.util.Collections
import java.util.Comparator

object CameraHelper {
    /**
     * Returns the largest-area size that is at most 640 high and has width over height of at most
     * 1.34. For example, 1280x720 fails on height, 854x480 fails on its 1.78 ratio, and 800x600
     * passes at 1.33. With no match, the largest size is returned.
     */
    fun choosePreviewSize(params: Camera.Parameters): Camera.Size {
        val supportedPreviewSizes = params.supportedPreviewSizes
        Collections.sort(supportedPreviewSizes, SizeComparator(SizeComparator.SORT_DESCENDING))
        for (size in supportedPreviewSizes) {
            if (size.height > 640) continue
            if (1.0f * size.width / size.height > 1.34f) continue
            Logger.debug("OK width:" + size.width + " height:" + size.height)
            return size
        }
        return supportedPreviewSizes[0]
    }

    // --- for camera_id
    fun getCameraId(context: Context): Int {
        val preferences = getPreferences(context)
        return preferences.getInt("camera_id", 0)
    }

    fun getPreferences(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences("heartphotomaker_util", Context.MODE_PRIVATE)
    }

    @Synchronized
    fun setCameraId(context: Context, cameraId: Int) {
        // commit writes synchronously, and @Synchronized on the object makes concurrent setters
        // run one at a time.
        getPreferences(context).edit().putInt("camera_id", cameraId).commit()
    }

    class SizeComparator(sortOrder: Int) : Comparator<Camera.Size> {
        private var sortOrder = 1
        override fun compare(size1: Camera.Size, size2: Camera.Size): Int {
            return compareSizes(size1, size2)
        }

        fun compareSizes(size1: Camera.Size, size2: Camera.Size): Int {
            // Sizes with equal areas compare as 0.
            return sortOrder * Integer.compare(size1.width * size1.height, size2.width * size2.height)
        }

        companion object {
            const val SORT_ASCENDING = 1
            const val SORT_DESCENDING = -1
        }

        init {
            if (sortOrder == SORT_DESCENDING || sortOrder == SORT_ASCENDING) {
                this.sortOrder = sortOrder
            } else throw IllegalArgumentException("unknown sort type")
        }
    }
}
