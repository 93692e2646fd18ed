// Stand-in for the StfalconImageViewer library: a small working replacement of the members this
// app calls.
package com.stfalcon.imageviewer.common.pager

import android.view.View
import androidx.viewpager.widget.PagerAdapter

/**
 * A pager adapter whose pages are view holders: each page's object is its holder. This stand-in
 * makes a new holder for each page shown and does not recycle them.
 */
abstract class RecyclingPagerAdapter : PagerAdapter() {

    override fun isViewFromObject(view: View, item: Any): Boolean = (item as ViewHolder).itemView === view

    open class ViewHolder(val itemView: View) {
        var position: Int = 0
    }
}
