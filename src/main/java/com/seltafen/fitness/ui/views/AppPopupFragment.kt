/*
 * A dialog fragment that shows a title, a message and up to three actions, all read from its
 * arguments bundle. Each tap runs a caller-set callback and then dismisses the dialog. The
 * callbacks are public properties defaulting to no-ops, so callers assign them before a button is
 * pressed. onStart sizes the window to a fraction of screen width over a transparent background,
 * so the layout's own drawn shape shows.
 */
package com.seltafen.fitness.ui.views

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.PlainDialogFragment

class AppPopupFragment : PlainDialogFragment() {

    /**
     * Each of these is invoked by its view's click listener just before dismiss, and the default
     * does nothing.
     */
    var positiveClickListener: () -> Unit = {}
    var negativeClickListener: () -> Unit = {}
    var endAction: () -> Unit = {}
    override fun getLayoutRes(): Int {
        return R.layout.fragment_app_dialog
    }

    override fun onStart() {
        super.onStart()
        // Screen width times 0.85, truncated by toInt: a 1000 px screen gives 850 px, and the
        // height wraps content.
        val displayWidth = getScreenWidth() * 0.85
        dialog?.window?.setLayout(displayWidth.toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        val arguments = requireArguments()
        val title = arguments.getString("title")
        val message = arguments.getString("message")
        // If the cancelable key is missing it falls back to true, so back or an outside tap closes
        // the dialog unless a caller passes false.
        val isCancelable = requireArguments().getBoolean("cancelable", true)
        val positiveButtonText = requireArguments().getString("positive_btn_txt")
        val negativeButtonText = requireArguments().getString("negative_btn_txt")
        val endActionTxt = requireArguments().getString("end_action_txt")

        requireView().findViewById<AppCompatTextView>(R.id.title).text = title
        requireView().findViewById<AppCompatTextView>(R.id.title).text = title
        requireView().findViewById<AppCompatTextView>(R.id.message).text = message

        requireView().findViewById<AppCompatTextView>(R.id.btnYes).text = positiveButtonText

        // A null or empty label hides that button, so a one-button dialog can simply omit
        // negative_btn_txt.
        requireView().findViewById<AppCompatTextView>(R.id.btnNo).visibility =
            if (negativeButtonText.isNullOrEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.btnYes).visibility =
            if (positiveButtonText.isNullOrEmpty()) View.GONE else View.VISIBLE

        requireView().findViewById<AppCompatTextView>(R.id.btnNo).text = negativeButtonText

        requireView().findViewById<AppCompatTextView>(R.id.tv_end_action).text = endActionTxt
        // The condition uses isNullOrBlank, so whitespace-only end text counts as absent here,
        // while the buttons above check only for null or empty.
        Visibility(
            endActionTxt.isNullOrBlank().not(),
            requireView().findViewById<AppCompatTextView>(R.id.tv_end_action)
        )

        setCancelable(isCancelable)

        // The callback runs before dismiss, so it executes while the dialog is still attached.
        requireView().findViewById<AppCompatTextView>(R.id.btnYes).setOnClickListener {
            positiveClickListener.invoke()
            dismiss()
        }
        requireView().findViewById<AppCompatTextView>(R.id.btnNo).setOnClickListener {
            negativeClickListener.invoke()
            dismiss()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_end_action).setOnClickListener {
            endAction.invoke()
            dismiss()
        }

    }
}
