/*
 * A dialog fragment that offers Google Fit and Fitbit rows, each shown only when its argument flag
 * is true, plus a title, a message and optional end-action text from the arguments. Tapping a row
 * or the end action runs a caller-set callback and then dismisses the dialog. The callbacks are
 * public no-op properties that callers replace before showing it. onStart widens the window to a
 * fraction of screen width over a transparent background.
 */
package com.seltafen.fitness.ui.views

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.PlainDialogFragment

class AppTrackerPopupFragment : PlainDialogFragment() {

    /**
     * Each is called from its view's click listener just before dismiss, and the default does
     * nothing.
     */
    var googleFitListener: () -> Unit = {}
    var fitbitListener: () -> Unit = {}
    var endAction: () -> Unit = {}
    override fun getLayoutRes(): Int {
        return R.layout.fragment_app_tracker_dialog
    }

    override fun onStart() {
        super.onStart()
        // 0.85 of screen width, truncated: a 1000 px screen gives 850 px, with the height wrapping
        // content.
        val displayWidth = getScreenWidth() * 0.85
        dialog?.window?.setLayout(displayWidth.toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        val arguments = requireArguments()
        val title = arguments.getString("title")
        val message = arguments.getString("message")
        // A missing key defaults to true, so the dialog stays dismissible unless a caller passes
        // false.
        val isCancelable = requireArguments().getBoolean("cancelable", true)
        val endActionTxt = requireArguments().getString("end_action_txt")

        requireView().findViewById<AppCompatTextView>(R.id.title).text = title
        requireView().findViewById<AppCompatTextView>(R.id.title).text = title
        requireView().findViewById<AppCompatTextView>(R.id.message).text = message

        // getBoolean defaults to false, so a row stays hidden unless its google_fit_enable or
        // fitbit_enable flag is passed as true.
        requireView().findViewById<ConstraintLayout>(R.id.layoutGoogleFit).visibility =
             if(arguments.getBoolean("google_fit_enable")) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.layoutFitbit).visibility =
            if(arguments.getBoolean("fitbit_enable")) View.VISIBLE else View.GONE

        requireView().findViewById<AppCompatTextView>(R.id.tv_end_action).text = endActionTxt
        // Because isNullOrBlank is used, whitespace-only end text counts as absent.
        Visibility(
            endActionTxt.isNullOrBlank().not(),
            requireView().findViewById<AppCompatTextView>(R.id.tv_end_action)
        )

        setCancelable(isCancelable)

        // The whole row is the tap target, and its callback runs before dismiss.
        requireView().findViewById<ConstraintLayout>(R.id.layoutGoogleFit).setOnClickListener {
            googleFitListener.invoke()
            dismiss()
        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutFitbit).setOnClickListener {
            fitbitListener.invoke()
            dismiss()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tv_end_action).setOnClickListener {
            endAction.invoke()
            dismiss()
        }

    }
}
