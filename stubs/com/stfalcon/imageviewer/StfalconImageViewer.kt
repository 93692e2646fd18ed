// Stand-in for the StfalconImageViewer library: a small working replacement of the members this
// app calls. The viewer is a full-window dialog with a pager of images and the overlay view on top.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.adapter.ImagesPagerAdapter
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder

class StfalconImageViewer<T> private constructor(builder: Builder<T>) {

    private val dialog = Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar)

    init {
        // Views are made with the caller's context, so they keep its theme, not the dialog's.
        val pager = ViewPager(builder.context).apply {
            val onTap = if (builder.isStatusBarToggledOnTap) ::toggleStatusBar else null
            adapter = ImagesPagerAdapter(builder.items, builder.imageLoader, builder.viewHolderLoader, onTap)
            pageMargin = builder.imagesMarginPixels
            // Set before the listener is added, so the start position is not reported as a change.
            currentItem = builder.startPosition
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    builder.imageChangeListener?.invoke(position)
                }
            })
        }
        val root = FrameLayout(builder.context)
        root.addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        builder.overlayView?.let { root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        dialog.setContentView(root)
        dialog.setOnDismissListener { builder.dismissListener?.invoke() }
        dialog.window?.apply {
            setLayout(MATCH_PARENT, MATCH_PARENT)
            // The images reach under a translucent status bar; the overlay pads itself below it.
            @Suppress("DEPRECATION")
            addFlags(if (builder.isStatusBarHidden) FLAG_FULLSCREEN or FLAG_TRANSLUCENT_STATUS else FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * The dialog shows and dismisses without the library's open and close transitions, and it has
     * no swipe-to-dismiss.
     */
    fun show(): StfalconImageViewer<T> = apply { dialog.show() }

    fun close() {
        dialog.dismiss()
    }

    @Suppress("DEPRECATION")
    private fun toggleStatusBar() {
        val window = dialog.window ?: return
        if (window.attributes.flags and FLAG_FULLSCREEN != 0) window.clearFlags(FLAG_FULLSCREEN)
        else window.addFlags(FLAG_FULLSCREEN)
    }

    /** [viewHolderLoader] makes each page's view holder from the page's image view. */
    class Builder<T>(
        internal val context: Context,
        internal val items: List<T>,
        internal val imageLoader: ImageLoader<T>,
        internal val viewHolderLoader: (ImageView) -> DefaultViewHolder<T>,
    ) {
        internal var startPosition = 0
        internal var imagesMarginPixels = 0
        internal var dismissListener: (() -> Unit)? = null
        internal var imageChangeListener: ((Int) -> Unit)? = null
        internal var isStatusBarHidden = true
        internal var overlayView: View? = null
        internal var isStatusBarToggledOnTap = true

        fun withStartPosition(position: Int) = apply { startPosition = position }
        fun withImagesMargin(@DimenRes dimen: Int) = apply { imagesMarginPixels = context.resources.getDimensionPixelSize(dimen) }
        fun withDismissListener(listener: () -> Unit) = apply { dismissListener = listener }
        fun withImageChangeListener(listener: (Int) -> Unit) = apply { imageChangeListener = listener }
        fun withHiddenStatusBar(value: Boolean) = apply { isStatusBarHidden = value }
        fun withOverlayView(view: View?) = apply { overlayView = view }
        fun withStatusBarVisibilityToggledOnTap(value: Boolean) = apply { isStatusBarToggledOnTap = value }
        fun show(): StfalconImageViewer<T> = StfalconImageViewer(this).show()
    }
}
