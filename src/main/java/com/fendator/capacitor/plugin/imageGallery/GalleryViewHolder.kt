/*
 * Shows one gallery item per page in a FrameLayout that stacks the image, a small spinner and an
 * error label. buildViewHolder creates and lays out these views, and bind resets their visibility
 * before starting a load. loadImage decodes data URLs itself and hands either the bytes or the URL
 * to Coil, whose callbacks hide the spinner or swap the image for the error label.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.graphics.Color
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import coil.Coil
import coil.request.ImageRequest

import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.stfalcon.imageviewer.viewer.viewholder.DefaultViewHolder

typealias OnSuccess = () -> Unit
typealias OnError = () -> Unit

internal class GalleryViewHolder(
        parentView: View,
        private val imageView: ImageView,
        private val progressBar: ProgressBar,
        private val errorTextView: TextView,
) : DefaultViewHolder<GalleryItem>(parentView) {

    private var currentItem: GalleryItem? = null

    private var isActive = false

    companion object {
        /**
         * Builds the frame, spinner and error label from the given ImageView's context.
         */
        fun buildViewHolder(imageView: ImageView): GalleryViewHolder {
            val parentView = FrameLayout(imageView.context)
            val progressBar = ProgressBar(imageView.context, null, android.R.attr.progressBarStyleSmall)
            progressBar.isIndeterminate = true
            val errorTextView = TextView(imageView.context)
            errorTextView.text = "Failed to load image."
            errorTextView.textSize = 20f
            errorTextView.gravity = Gravity.CENTER
            errorTextView.setTextColor(Color.WHITE)
            // Children added later draw on top, so the spinner and error label overlay the image.
            parentView.addView(imageView)
            parentView.addView(progressBar)
            parentView.addView(errorTextView)
            // Layout sizes and margins are raw pixels, so the spinner is 80 by 80 pixels on any
            // screen density.
            val progressBarLayoutParams = FrameLayout.LayoutParams(80, 80)
            progressBarLayoutParams.setMargins(40, 40, 40, 40)
            progressBarLayoutParams.gravity = Gravity.CENTER
            progressBar.layoutParams = progressBarLayoutParams
            val errorLayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            errorLayoutParams.setMargins(40, 40, 40, 40)
            errorTextView.layoutParams = errorLayoutParams
            return GalleryViewHolder(parentView, imageView, progressBar, errorTextView)
        }
    }

    /**
     * Every visibility is reset because an earlier load error may have left the image hidden and
     * the label shown.
     */
    override fun bind(position: Int, image: GalleryItem) {
        currentItem = image
        imageView.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        errorTextView.visibility = View.INVISIBLE
        loadImage(
                url = image.url,
                onSuccess = { progressBar.visibility = View.GONE },
                onError = {
                    progressBar.visibility = View.GONE
                    imageView.visibility = View.GONE
                    errorTextView.visibility = View.VISIBLE
                }
        )
    }

    private fun loadImage(
            url: String,
            onSuccess: OnSuccess = {},
            onError: OnError = {}
    ) {
        val context = imageView.context
        // Data URLs carry the image inline as base64 after the first comma
        var base64Data: ByteArray? = null
        if (url.lowercase().startsWith("data:")) {
            // With no comma, indexOf gives -1, so the substring starts at 0 and the whole URL,
            // prefix included, goes to the decoder.
            val base64String = url.substring(url.indexOf(',') + 1, url.length)
            // Malformed input shows the error text.
            base64Data = try {
                Base64.decode(base64String, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                // Returning here skips the Coil request, so onError runs at once on the calling
                // thread.
                return onError()
            }
        }
        // Coil gets the decoded bytes for data URLs and the URL string otherwise; the listener
        // forwards to onSuccess or onError and ignores the request and result arguments.
        val request = ImageRequest
                .Builder(context)
                .data(base64Data ?: url)
                .target(imageView)
                .crossfade(true)
                .listener(
                        onSuccess = { _, _ -> onSuccess() },
                        onError = { _, _ -> onError() }
                )
                .build()
        // Coil.imageLoader returns the app-wide loader, so its cache is shared with other Coil
        // requests.
        val loader = Coil.imageLoader(context)
        loader.enqueue(request)
    }

    override fun setIsVisible(isVisible: Boolean) {
        if (isVisible == isActive) {
            return
        }
        isActive = isVisible
    }
}
