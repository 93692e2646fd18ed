/*
 * Builds a DefaultViewHolder around the given PhotoView for each request.
 */
package com.stfalcon.imageviewer.viewer.viewholder

import com.github.chrisbanes.photoview.PhotoView

class DefaultViewHolderLoader<T> : ViewHolderLoader<T> {
    override fun loadViewHolder(photoView: PhotoView): DefaultViewHolder<T> {
        return DefaultViewHolder(photoView)
    }
}
