// Stand-in for the StfalconImageViewer library: a small working replacement of the members this
// app calls.
package com.stfalcon.imageviewer.common.extensions

import android.animation.ValueAnimator
import com.github.chrisbanes.photoview.PhotoView

/** Zooms back to scale 1; animated, the image shrinks towards the view's centre. */
fun PhotoView.resetScale(animate: Boolean) {
    if (!animate) {
        scale = 1f
        return
    }
    ValueAnimator.ofFloat(scale, 1f).apply {
        addUpdateListener { scale = it.animatedValue as Float }
        start()
    }
}
