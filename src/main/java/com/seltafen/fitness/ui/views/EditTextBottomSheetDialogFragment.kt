/*
 * Shows a bottom sheet with one text field, prefilled from the "pre_text" argument, and hands the
 * final text to a registered TextReceiver when the sheet is dismissed. While the sheet is in use,
 * the host activity's soft input mode is switched to pan, so the keyboard shifts the content
 * instead of resizing it. The mode is set back to resize in onDestroy. The keyboard is opened in
 * onStart, after viewInitialization has filled the field.
 */
package com.seltafen.fitness.ui.views

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseBottomSheetDialogFragment
import com.seltafen.fitness.ui.core.BaseViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class EditTextBottomSheetDialogFragment : BaseBottomSheetDialogFragment<BaseViewModel>() {
    interface TextReceiver {
        fun onTextReceived(text: String)
    }

    companion object {
        const val TAG = "EditTextBottomSheetDialogFragment"
        /**
         * Only this path sets the "pre_text" argument. Without it, the field starts empty.
         */
        fun newInstance(previousText: String): EditTextBottomSheetDialogFragment {
            val fragment = EditTextBottomSheetDialogFragment()
            val bundle = Bundle()
            bundle.putString("pre_text", previousText)

            fragment.arguments = bundle
            return fragment
        }
    }

    override val viewModel by viewModel<BaseViewModel>()

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialog
    }


    private var textWatcher: TextReceiver? = null
    override fun getLayoutRes(): Int {
        return R.layout.layout_bottom_sheet_edit_text
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        updateSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        setDialog()

    }

    private fun updateSoftInputMode(inputModeFlag: Int) {
        requireActivity().window?.setSoftInputMode(inputModeFlag)
    }


    private fun setDialog() {
        requireView().findViewById<AppCompatEditText>(R.id.edtReview)
            .append(arguments?.getString("pre_text").orEmpty())
        setCancelable(true)
        // Done only dismisses the sheet. The text is read in onDismiss, so closing by back press
        // or by tapping outside also delivers it.
        requireView().findViewById<AppCompatButton>(R.id.btn_done).setOnClickListener {
            dismiss()
        }

    }


    override fun onStart() {
        super.onStart()
        openKeyboard()
    }

    private fun openKeyboard() {
        // Posted to the field so that focus and the keyboard request run on a later main-thread
        // pass, once the sheet's view is in place.
        requireView().findViewById<AppCompatEditText>(R.id.edtReview).post {
            requireView().findViewById<AppCompatEditText>(R.id.edtReview).requestFocus()
            KeyboardUtil.showKeyboard(requireView().findViewById<AppCompatEditText>(R.id.edtReview))
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        textWatcher?.onTextReceived(
            (requireView().findViewById<AppCompatEditText>(R.id.edtReview).text ?: "").toString()
        )
        // Clearing the receiver after delivery means a later dismiss callback sends nothing until
        // addTextWatcher is called again.
        removeTextWatcher()

    }

    fun addTextWatcher(receiver: TextReceiver) {
        textWatcher = receiver
    }

    fun removeTextWatcher() {
        textWatcher = null
    }

    override fun onDestroy() {
        super.onDestroy()
        updateSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}
