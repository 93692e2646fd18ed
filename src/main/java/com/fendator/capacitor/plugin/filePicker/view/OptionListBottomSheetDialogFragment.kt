package com.fendator.capacitor.plugin.filePicker.view

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet with a title and one tappable row per option, built in code. Tapping a row
 * reports its index and dismisses the sheet; cancelling it (back or a tap outside) reports
 * onCanceled instead. Title and options are read when the sheet is shown.
 */
class OptionListBottomSheetDialogFragment : BottomSheetDialogFragment() {

    var title: String = ""

    private var options: List<String> = emptyList()
    private var onSelected: (Int) -> Unit = {}
    private var onCanceled: () -> Unit = {}

    fun setOptions(options: List<String>, onSelected: (Int) -> Unit, onCanceled: () -> Unit) {
        this.options = options
        this.onSelected = onSelected
        this.onCanceled = onCanceled
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = dp(16)

        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(8))
        }

        layout.addView(
            TextView(context).apply {
                text = title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(padding, padding, padding, padding)
            }
        )

        val rowBackground = TypedValue().also {
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true)
        }.resourceId

        options.forEachIndexed { index, option ->
            layout.addView(
                TextView(context).apply {
                    text = option
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    setPadding(padding, padding, padding, padding)
                    setBackgroundResource(rowBackground)
                    // dismiss, unlike cancel, does not call onCancel, so onCanceled does not follow.
                    setOnClickListener {
                        onSelected(index)
                        dismiss()
                    }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }

        return layout
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCanceled()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
