/*
 * Shows a confirmation dialog whose title, message, button labels, cancelability and
 * negative-button style all come from its arguments. Each button first runs its listener property
 * and then dismisses the dialog. Both listeners default to doing nothing and are set in code,
 * since they are not kept in the arguments. The window width is fixed to 85% of the screen in
 * onStart.
 */
package com.seltafen.fitness.ui.views

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.support.extension.getColorFromRes
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.setViewBackgroundWithoutResettingPadding
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.PlainDialogFragment

class QuitPopupFragment : PlainDialogFragment() {
    override fun getLayoutRes(): Int {
        return R.layout.fragment_quit_popup
    }

    override fun onStart() {
        super.onStart()
        val percentWidth = getScreenWidth() * 0.85
        val width = percentWidth.toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    var positiveClickListener: () -> Unit = {}
    var negativeClickListener: () -> Unit = {}
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // requireArguments throws if no arguments were set. A missing string key gives null, which
        // leaves that text view empty and hides that button.
        val bundle = requireArguments()
        val title = bundle.getString("title")
        val message = bundle.getString("message")
        // Defaults to true, so the dialog can be cancelled unless the caller passes false.
        val isCancelable = bundle.getBoolean("cancelable", true)
        val positiveBtn = bundle.getString("positive_btn_txt")
        val negativeBtn = bundle.getString("negative_btn_txt")
        val isNegativePositveBtn = bundle.getBoolean("is_nagative_btn_positive")
        requireView().findViewById<AppCompatTextView>(R.id.title).text = title
        requireView().findViewById<AppCompatTextView>(R.id.message).text = message
        requireView().findViewById<AppCompatTextView>(R.id.btnYes).text = positiveBtn
        requireView().findViewById<AppCompatTextView>(R.id.btnNo).apply {
            // A button whose label is null or empty is hidden, so passing only a positive label
            // makes a single-button dialog.
            this.visibility =
                if (negativeBtn.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        requireView().findViewById<AppCompatTextView>(R.id.btnYes).apply {
            this.visibility =
                if (positiveBtn.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        requireView().findViewById<AppCompatTextView>(R.id.btnNo).text =
            negativeBtn
        setCancelable(isCancelable)
        // When the flag is set, the negative button gets the negative_button_shape background and
        // keeps its padding. Otherwise its background is made transparent.
        if (isNegativePositveBtn) {
            requireView().findViewById<AppCompatTextView>(R.id.btnNo)
                .setViewBackgroundWithoutResettingPadding(R.drawable.negative_button_shape)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.btnNo).setBackgroundColor(
                requireContext().getColorFromRes(R.color.transparent)
            )
        }

        requireView().findViewById<AppCompatTextView>(R.id.btnYes).setOnClickListener {
            positiveClickListener.invoke()
            dismiss()
        }
        requireView().findViewById<AppCompatTextView>(R.id.btnNo).setOnClickListener {
            negativeClickListener.invoke()
            dismiss()
        }

    }

}
