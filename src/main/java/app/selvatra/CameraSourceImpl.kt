/*
 * Implements CameraSource directly on the platform Camera API. It copies facing and orientation
 * into the caller's holder and finds cameras by facing with a linear scan over camera ids.
 */
package app.selvatra

import android.hardware.Camera
import app.selvatra.CameraOrientation.CameraInfoHolder

internal class CameraSourceImpl : CameraOrientation.CameraSource {

    override fun fillCameraInfo(cameraId: Int, info: CameraInfoHolder?) {
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, cameraInfo)
        // info must not be null; the !! throws NullPointerException otherwise.
        info!!.facing = cameraInfo.facing
        info.orientation = cameraInfo.orientation
    }

    override fun hasCamera(facing: Int): Boolean {
        return findCameraIdByFacing(facing) != -1
    }

    override fun openCamera(cameraId: Int): Camera {
        return Camera.open(cameraId)
    }

    override fun getCameraCount(): Int {
        return Camera.getNumberOfCameras()
    }

    /**
     * Returns the lowest id with the given facing, or -1 when none matches, so with no front
     * camera hasCamera(CAMERA_FACING_FRONT) is false. One CameraInfo object is reused for every
     * id.
     */
    fun findCameraIdByFacing(facing: Int): Int {
        val numberOfCameras = Camera.getNumberOfCameras()
        val cameraInfo = Camera.CameraInfo()
        for (cameraId in 0 until numberOfCameras) {
            Camera.getCameraInfo(cameraId, cameraInfo)
            if (cameraInfo.facing == facing) {
                return cameraId
            }
        }
        return -1
    }
}
