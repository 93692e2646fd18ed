// Stand-in for the StfalconImageViewer library: a small working replacement of the members this
// app calls.
package com.stfalcon.imageviewer.viewer.viewholder

import com.github.chrisbanes.photoview.PhotoView

interface ViewHolderLoader<T> {
    fun loadViewHolder(photoView: PhotoView): DefaultViewHolder<T>
}
