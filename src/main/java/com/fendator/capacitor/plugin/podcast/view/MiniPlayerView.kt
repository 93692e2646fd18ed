package com.fendator.capacitor.plugin.podcast.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import coil.load
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.podcast.viewmodel.PodcastViewModel
import com.fendator.capacitor.util.view.dpToPixel

/**
 * A bar with the podcast's image, title, subtitle and progress, plus play/pause and close buttons.
 * Built in code; the parent sets its layout params.
 */
class MiniPlayerView(
    context: Context,
    private val onCloseAction: () -> Unit,
    private val onPlayPauseAction: () -> Unit,
) : LinearLayout(context) {

    private val imageView = ImageView(context)
    private val titleTextView = TextView(context)
    private val subtitleTextView = TextView(context)
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val playPauseButton = ImageButton(context)
    private val closeButton = ImageButton(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(BACKGROUND_COLOR)
        val padding = dpToPixel(context, PADDING_DP)
        setPadding(padding, padding, padding, padding)

        val imageSize = dpToPixel(context, IMAGE_SIZE_DP)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(imageView, LayoutParams(imageSize, imageSize))

        titleTextView.configureText(TITLE_COLOR, TITLE_TEXT_SIZE_SP)
        subtitleTextView.configureText(SUBTITLE_COLOR, SUBTITLE_TEXT_SIZE_SP)
        progressBar.max = PROGRESS_MAX

        val textContainer = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(padding, 0, padding, 0)
            addView(titleTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(subtitleTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, dpToPixel(context, PROGRESS_HEIGHT_DP)).apply {
                topMargin = dpToPixel(context, PROGRESS_MARGIN_DP)
            })
        }
        addView(textContainer, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        val buttonSize = dpToPixel(context, BUTTON_SIZE_DP)
        playPauseButton.apply {
            setBackgroundColor(Color.TRANSPARENT)
            setImageResource(R.drawable.podcast_play)
            contentDescription = context.getString(R.string.podcast_play)
            setOnClickListener { onPlayPauseAction() }
        }
        addView(playPauseButton, LayoutParams(buttonSize, buttonSize))

        closeButton.apply {
            setBackgroundColor(Color.TRANSPARENT)
            setImageResource(R.drawable.podcast_close)
            contentDescription = context.getString(R.string.podcast_close)
            setOnClickListener { onCloseAction() }
        }
        addView(closeButton, LayoutParams(buttonSize, buttonSize))
    }

    fun setPlayerState(state: PodcastViewModel.PlayerState) {
        titleTextView.text = state.title
        subtitleTextView.text = state.subtitle
        imageView.load(state.imageUrl)
    }

    fun setPlaybackState(state: PodcastViewModel.PlaybackState) {
        if (state.isPlaying) {
            playPauseButton.setImageResource(R.drawable.podcast_pause)
            playPauseButton.contentDescription = context.getString(R.string.podcast_pause)
        } else {
            playPauseButton.setImageResource(R.drawable.podcast_play)
            playPauseButton.contentDescription = context.getString(R.string.podcast_play)
        }
        // The duration is 0 until playback is ready (and negative while unknown), so there is no
        // progress to show before then.
        progressBar.progress = if (state.duration > 0) {
            (state.position * PROGRESS_MAX / state.duration).toInt()
        } else {
            0
        }
    }

    private fun TextView.configureText(color: Int, textSizeSp: Float) {
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private companion object {
        const val BACKGROUND_COLOR = 0xFF212121.toInt()
        const val TITLE_COLOR = Color.WHITE
        const val SUBTITLE_COLOR = 0xFFBDBDBD.toInt()

        const val PADDING_DP = 8f
        const val IMAGE_SIZE_DP = 49f
        const val BUTTON_SIZE_DP = 48f
        const val PROGRESS_HEIGHT_DP = 4f
        const val PROGRESS_MARGIN_DP = 4f
        const val TITLE_TEXT_SIZE_SP = 14f
        const val SUBTITLE_TEXT_SIZE_SP = 12f

        const val PROGRESS_MAX = 1000
    }
}
