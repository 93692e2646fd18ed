// Stand-in for the PhotoView library (com.github.chrisbanes.photoview): a small working replacement
// of the members this app calls. A pinch or a double tap zooms (no panning); a single tap clicks.
// Only built in code: without attributes no drawable is set while the super constructors run,
// before the matrices below exist.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

class PhotoView(context: Context) : AppCompatImageView(context) {

    // The image matrix is baseMatrix (fits the drawable centred, as FIT_CENTER would) followed by
    // zoomMatrix (the user's zoom, in view coordinates).
    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private var currentScale = MIN_SCALE

    /** The zoom factor; setting it zooms around the view's centre, within 1 to 5. */
    var scale: Float
        get() = currentScale
        set(value) = zoomTo(value, width / 2f, height / 2f)

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomTo(currentScale * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Double tap toggles between 1 and 2.5 here. The library's PhotoView steps through
            // 1.75 and 3 before going back to 1.
            zoomTo(if (currentScale > MIN_SCALE) MIN_SCALE else DOUBLE_TAP_SCALE, e.x, e.y)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A pager parent must not take a pinch for a swipe.
        parent?.requestDisallowInterceptTouchEvent(event.pointerCount > 1)
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    private fun fitImage() {
        val image = drawable
        baseMatrix.reset()
        if (image != null && image.intrinsicWidth > 0 && image.intrinsicHeight > 0) {
            val imageRect = RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat())
            baseMatrix.setRectToRect(imageRect, RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        }
        applyMatrix()
    }

    private fun zoomTo(targetScale: Float, focusX: Float, focusY: Float) {
        // Out-of-range values are clamped here, where the library's setScale throws.
        val newScale = targetScale.coerceIn(MIN_SCALE, MAX_SCALE)
        // Back at 1 the image is centred again, whatever the focus points were.
        if (newScale == MIN_SCALE) zoomMatrix.reset()
        else zoomMatrix.postScale(newScale / currentScale, newScale / currentScale, focusX, focusY)
        currentScale = newScale
        applyMatrix()
    }

    private fun applyMatrix() {
        imageMatrix = Matrix(baseMatrix).apply { postConcat(zoomMatrix) }
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val DOUBLE_TAP_SCALE = 2.5f
        const val MAX_SCALE = 5f
    }
}
