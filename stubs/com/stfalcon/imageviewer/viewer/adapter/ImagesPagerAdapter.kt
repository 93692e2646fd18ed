// Stand-in for the StfalconImageViewer library: a small working replacement of the members this
// app calls.
package com.stfalcon.imageviewer.viewer.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.github.chrisbanes.photoview.PhotoView
import com.stfalcon.imageviewer.common.pager.RecyclingPagerAdapter
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder

/** Makes each page's holder from a new [PhotoView]; [onPhotoViewTap] runs on a single tap of it. */
internal class ImagesPagerAdapter<T>(
    private val items: List<T>,
    private val imageLoader: ImageLoader<T>,
    private val viewHolderLoader: (ImageView) -> DefaultViewHolder<T>,
    private val onPhotoViewTap: (() -> Unit)?,
) : RecyclingPagerAdapter() {

    override fun getCount(): Int = items.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photoView = PhotoView(container.context).apply {
            id = photoViewId
            onPhotoViewTap?.let { onTap -> setOnClickListener { onTap() } }
        }
        val holder = viewHolderLoader(photoView).also { it.imageLoader = imageLoader }
        holder.bind(position, items[position])
        container.addView(holder.itemView)
        return holder
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView((item as ViewHolder).itemView)
    }

    companion object {
        /** The id of each page's PhotoView, by which a view holder finds it in its own layout. */
        val photoViewId: Int = View.generateViewId()
    }
}
