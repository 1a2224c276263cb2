/*
 * Supplies the text-field layout to AbstractTextFieldFragment and otherwise keeps the base
 * behaviour; newInstance creates it with no arguments, and viewInitialization only calls the base
 * version.
 */
package com.seltafen.fitness.questionaire

import android.view.View
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments.AbstractTextFieldFragment

class TextFieldQuestFragment : AbstractTextFieldFragment() {
    override fun getLayoutRes(): Int {
        return R.layout.text_field_fragment
    }

    companion object{
        fun newInstance(): TextFieldQuestFragment {
           return TextFieldQuestFragment()
        }
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

    }
}
