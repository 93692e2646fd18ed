/*
 * Builds an overlay for an image viewer: a top bar holding back, share and download buttons, and a
 * title strip pinned to the bottom. The constructor builds the views in a fixed order, then, when
 * the context is a LifecycleOwner, collects viewModel.uiState while started to toggle visibility,
 * title text, bar height and status-bar padding. Button clicks go back to the view model as
 * ImageOverlayEvent values, so the view itself only renders state and forwards taps.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fendator.capacitor.R
import kotlinx.coroutines.launch

class ImageOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val viewModel: ImageOverlayViewModel,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Top bar holding the three buttons; its height comes from uiState.containerHeight.
     */
    private val contentViewLayout = ConstraintLayout(context)
    private val imageTitleTextView = TextView(context)
    private lateinit var downloadButton: ImageButton
    private lateinit var shareButton: ImageButton

    /**
     * The bar must be created first, because every button is added into contentViewLayout. The
     * download button is added before the share button, so the share button can be placed at the
     * download button's start.
     */
    init {
        configureContentView()
        configureTitleTextView()
        configureBackButton()
        addDownloadButton()
        addShareButton()

        // With any other context, nothing collects uiState: the bar keeps height 0 and the title
        // stays empty.
        when (context) {
            is LifecycleOwner -> {
                context.lifecycleScope.launch {
                    // Collection stops when the owner drops below STARTED and starts again,
                    // re-reading the latest state, on each return to STARTED.
                    context.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        viewModel.uiState.collect { uiState ->
                            downloadButton.visibility =
                                if (uiState.showDownloadButton) VISIBLE else GONE
                            shareButton.visibility = if (uiState.showShareButton) VISIBLE else GONE
                            imageTitleTextView.visibility =
                                if (uiState.showTitle) VISIBLE else GONE
                            imageTitleTextView.text = uiState.titleText
                            // Setting the padding next re-lays out the bar, so the new height
                            // takes effect too.
                            contentViewLayout.layoutParams.height = uiState.containerHeight
                            // The top padding becomes the status bar height, pushing buttons below
                            // it; for example, a containerHeight of 200 with a statusBarHeight of
                            // 60 leaves 140 px for the buttons.
                            contentViewLayout.setPadding(
                                contentViewLayout.paddingLeft,
                                uiState.statusBarHeight,
                                contentViewLayout.paddingRight,
                                contentViewLayout.paddingBottom
                            )
                        }
                    }
                }
            }

            else -> {
                // do nothing
            }
        }
    }

    private fun configureContentView() {
        // LayoutParams here is ConstraintLayout.LayoutParams, since this class extends
        // ConstraintLayout.
        this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // ConstraintSet needs a real id on every view it constrains, so each child gets a
        // generated id or a resource id.
        contentViewLayout.id = generateViewId()
        contentViewLayout.layoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, 0)
        // Values are in pixels; the top padding is replaced on each state update.
        contentViewLayout.setPadding(HOR_PADDING, VER_PADDING, HOR_PADDING, VER_PADDING)
        contentViewLayout.setBackgroundColor(BACKGROUND_COL)
        this.addView(contentViewLayout)
    }

    private fun configureTitleTextView() {
        imageTitleTextView.id = R.id.image_overlay_tv_image_title
        imageTitleTextView.setTextColor(IMAGE_TITLE_TINT)
        imageTitleTextView.setBackgroundColor(BACKGROUND_COL)
        imageTitleTextView.setPadding(
            TITLE_PADDING_HOR,
            TITLE_PADDING_TOP,
            TITLE_PADDING_HOR,
            TITLE_PADDING_BOTTOM
        )
        imageTitleTextView.textAlignment = TEXT_ALIGNMENT_CENTER
        imageTitleTextView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        this.addView(imageTitleTextView)

        // Cloning after addView captures the title's layout params, then pins it to the full width
        // and the bottom edge of the overlay.
        val constraintSet = ConstraintSet().apply {
            clone(this@ImageOverlayView)
            connect(imageTitleTextView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(imageTitleTextView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(imageTitleTextView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }
        constraintSet.applyTo(this@ImageOverlayView)
    }

    private fun configureBackButton() {
        val backButton = ImageButton(context).apply {
            id = generateViewId()
            // Fills the bar's height, so the tap target spans the whole bar.
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            setImageResource(RES_BACK_BUTTON)
            // Set click listener that notifies the view model
            setOnClickListener { viewModel.onEvent(ImageOverlayEvent.BackButtonPressed) }
            setColorFilter(BUTTON_TINT)
            setBackgroundColor(CONTAINER_BACKGROUND_COL)
            contentDescription = context.getString(R.string.CloseButtonTitle)
            contentViewLayout.addView(this)
        }
        val constraintSet = ConstraintSet().apply {
            clone(this@ImageOverlayView)
            connect(backButton.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(backButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        }
        constraintSet.applyTo(this)
    }

    private fun addDownloadButton() {
        downloadButton = ImageButton(context).apply {
            id = generateViewId()
            contentDescription = context.getString(R.string.DownloadButtonTitle)
            // Full bar height with 50 px side padding gives a wide touch area.
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            setImageResource(RES_DOWNLOAD_BUTTON)
            setBackgroundColor(CONTAINER_BACKGROUND_COL)
            setPadding(HOR_PADDING, VER_PADDING, HOR_PADDING, VER_PADDING)
            setColorFilter(BUTTON_TINT)
            setOnClickListener {
                viewModel.onEvent(ImageOverlayEvent.DownloadButtonPressed)
            }
            contentViewLayout.addView(this)
        }
        val constraintSet = ConstraintSet().apply {
            // Cloned from the bar, not the overlay, because the button is the bar's child.
            clone(contentViewLayout)
            // Anchored to the bar's top end corner.
            connect(downloadButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(downloadButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        }
        constraintSet.applyTo(contentViewLayout)
    }

    private fun addShareButton() {
        shareButton = ImageButton(context).apply {
            id = generateViewId()
            contentDescription = context.getString(R.string.ShareButtonTitle)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            setImageResource(RES_SHARE_BUTTON)
            setColorFilter(BUTTON_TINT)
            setBackgroundColor(CONTAINER_BACKGROUND_COL)
            setPadding(HOR_PADDING, VER_PADDING, HOR_PADDING, VER_PADDING)
            setOnClickListener {
                viewModel.onEvent(ImageOverlayEvent.ShareButtonPressed)
            }
            contentViewLayout.addView(this)
        }
        val constraintSet = ConstraintSet().apply {
            clone(contentViewLayout)
            connect(shareButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

            // With the current init order the download button always exists here, so the share
            // button sits directly to its start with no margin.
            if (::downloadButton.isInitialized) {
                connect(shareButton.id, ConstraintSet.END, downloadButton.id, ConstraintSet.START, 0)
            } else {
                // Falls back to the bar's end when there is no download button to anchor to.
                connect(shareButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
        }
        constraintSet.applyTo(contentViewLayout)
    }

    private companion object {
        const val RES_BACK_BUTTON = R.drawable.ic_baseline_close

        const val RES_DOWNLOAD_BUTTON = R.drawable.download_icon

        const val RES_SHARE_BUTTON = R.drawable.share_icon

        const val IMAGE_TITLE_TINT = Color.WHITE

        const val BUTTON_TINT = Color.WHITE

        /**
         * Pixels, not density-independent units, so the spacing looks smaller on denser screens.
         */
        const val HOR_PADDING = 50

        /**
         * Only the initial bar padding; the top value is overwritten with the status bar height.
         */
        const val VER_PADDING = 0

        /**
         * Fully transparent, so the buttons show the bar's background.
         */
        const val CONTAINER_BACKGROUND_COL = Color.TRANSPARENT

        /**
         * Shared by the bar and the title strip, so both draw the same backdrop behind the buttons
         * and text.
         */
        const val BACKGROUND_COL = 0x66000000

        const val TITLE_PADDING_HOR = 15

        const val TITLE_PADDING_TOP = 3

        /**
         * Larger than the top padding, lifting the title text away from the bottom edge of the
         * screen.
         */
        const val TITLE_PADDING_BOTTOM = 60
    }
}
