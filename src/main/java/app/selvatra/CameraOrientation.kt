/*
 * Works out how many degrees a camera preview must turn to look upright, and hides camera lookup
 * and opening behind the CameraSource interface. The init block always installs CameraSourceImpl,
 * so every query ends in the platform Camera API. getDisplayOrientation reads the screen rotation,
 * fetches the camera's sensor orientation and facing through getCameraInfo, then combines them
 * with arithmetic chosen by facing.
 */
package app.selvatra

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.view.Surface

class CameraOrientation(context: Context?) {
    private val source: CameraSource

    init {
        source = CameraSourceImpl()
    }

    fun getDisplayOrientation(activity: Activity, cameraId: Int): Int {
        val rotation = activity.windowManager.defaultDisplay
                .rotation
        var degrees = 0
        // A rotation value outside the four constants leaves degrees at 0.
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }

        var result: Int
        val info = CameraInfoHolder()
        getCameraInfo(cameraId, info)
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so the screen rotation is added and the
            // mirror is then undone. E.g. sensor 270 and screen 0 gives (360-270)%360 = 90.
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360
        } else { // back-facing
            // The +360 keeps the sum non-negative before %. For example, sensor 90 with screen 270
            // gives (90-270+360)%360 = 180.
            result = (info.orientation - degrees + 360) % 360
        }
        return result
    }

    fun getCameraInfo(cameraId: Int, info: CameraInfoHolder?) {
        source.fillCameraInfo(cameraId, info)
    }

    fun getCameraCount(): Int {
        return source.getCameraCount()
    }

    fun hasBackCamera(): Boolean {
        return source.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK)
    }

    fun hasFrontCamera(): Boolean {
        return source.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
    }

    fun openCamera(cameraId: Int): Camera {
        return source.openCamera(cameraId)
    }

    /**
     * Filled in place by fillCameraInfo, and both fields stay 0 until then.
     */
    class CameraInfoHolder {
        var orientation: Int = 0
        var facing: Int = 0
    }

    internal interface CameraSource {
        fun getCameraCount(): Int
        fun openCamera(cameraId: Int): Camera
        fun hasCamera(facing: Int): Boolean
        fun fillCameraInfo(cameraId: Int, info: CameraInfoHolder?)
    }
}
