// Stand-in for the StfalconImageViewer library: a small working replacement of the members this
// app calls.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView?, image: T)
}
