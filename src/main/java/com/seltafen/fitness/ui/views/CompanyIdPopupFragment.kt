/*
 * Shows a dialog where the user types an ID. Tapping the yes button trims the text, saves it to
 * the trainerId preference and closes the dialog. The window is sized in onStart, once the dialog
 * window exists.
 */
package com.seltafen.fitness.ui.views

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.PlainDialogFragment
import com.seltafen.repository.prefs.AppPreference
import com.google.android.material.textfield.TextInputEditText
import kotlin.text.trim
import org.koin.android.ext.android.inject

class CompanyIdPopupFragment : PlainDialogFragment() {
    private val preference: AppPreference by inject()
    override fun getLayoutRes(): Int {
        return R.layout.fragment_company_id_popup
    }

    override fun onStart() {
        super.onStart()
        // Sets the window to 85% of the screen width, so 1080 px gives 918, with a height that
        // fits the content. The transparent drawable replaces the window's default background.
        val percentWidth = getScreenWidth() * 0.85
        val width = percentWidth.toInt()
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setCancelable(true)
        requireView().findViewById<AppCompatTextView>(R.id.btnYes).setOnClickListener {
            val charsequence: CharSequence? = requireView().findViewById<TextInputEditText>(R.id.et_company_id).text

            // A null or blank field is saved as an empty string, so every tap overwrites the
            // stored value.
            val companyId = charsequence?.trim()?.toString() ?: ""
            preference.trainerId = companyId
            dismiss()

        }
    }
}
