package com.dalvirio.surya.android.heartphotomaker.widget

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image that the user moves with one finger and zooms with two; the position is kept in the
 * image matrix.
 */
class MatrixImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    /**
     * Holds every move and zoom; initMatrix replaces it with the fitted position.
     */
    private val matrix = Matrix()
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Zooms about the point between the fingers, which stays where it is on screen.
            matrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            // Set again after every change so the view shows the new position.
            imageMatrix = matrix
            return true
        }
    })

    init {
        // Only with MATRIX does imageMatrix take effect; the other scale types compute their own.
        scaleType = ScaleType.MATRIX
    }

    /** Fits the whole image into the view and centres it; runs again once the view has its size. */
    fun initMatrix() {
        val image = drawable ?: return
        // Before layout the size is 0; onSizeChanged calls this again.
        if (width == 0 || height == 0) return
        // View 1080x1920, image 4000x3000: min(0.27, 0.64) = 0.27 gives 1080x810, moved down (1920
        // - 810) / 2 = 555.
        val scale = minOf(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight)
        matrix.setScale(scale, scale)
        matrix.postTranslate((width - image.intrinsicWidth * scale) / 2, (height - image.intrinsicHeight * scale) / 2)
        imageMatrix = matrix
    }

    /**
     * A size change also drops any zoom or move the user made.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        initMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every event first so isInProgress is current below.
        scaleDetector.onTouchEvent(event)
        // Moves only with a single finger; while zooming the last point just follows.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && !scaleDetector.isInProgress) {
            matrix.postTranslate(event.x - lastX, event.y - lastY)
            imageMatrix = matrix
        }
        // When one of two fingers lifts, the one that stays is followed.
        val keep = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) 1 else 0
        // Stored on every event, DOWN included, so the first MOVE has a base point.
        lastX = event.getX(keep)
        lastY = event.getY(keep)
        return true
    }
}
