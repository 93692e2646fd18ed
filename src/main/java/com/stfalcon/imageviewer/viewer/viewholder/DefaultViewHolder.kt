/*
 * Pager view holder that uses the item view, or its child found by id, as a PhotoView. It loads
 * images into that view through an optional loader and reports or resets its zoom.
 */
package com.stfalcon.imageviewer.viewer.viewholder

import android.view.View

import com.github.chrisbanes.photoview.PhotoView
import com.stfalcon.imageviewer.common.extensions.resetScale
import com.stfalcon.imageviewer.common.pager.RecyclingPagerAdapter
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.adapter.ImagesPagerAdapter

open class DefaultViewHolder<T>(itemView: View) : RecyclingPagerAdapter.ViewHolder(itemView) {
    private var photoView: PhotoView? = itemView as? PhotoView ?: itemView.findViewById(ImagesPagerAdapter.photoViewId)

    internal var imageLoader: ImageLoader<T>? = null

    open val isScaled: Boolean
        get() = photoView?.scale ?: 1f > 1f

    open fun resetScale(): Unit? =
        photoView?.resetScale(true)
    open fun bind(position: Int, image: T) {
        this.position = position
        // The position is stored even when no loader is set, in which case nothing loads.
        imageLoader?.loadImage(photoView, image)
    }
    open fun onDialogClosed() {}
    open fun setIsVisible(isVisible: Boolean) {}
}
