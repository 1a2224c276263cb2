/*
 * Fragment showing the bmr_tile_fragment layout with the soft keyboard kept hidden. During view
 * setup it passes itself to KeyboardVisibilityDetector as the listener, sets the window's soft
 * input mode to SOFT_INPUT_STATE_ALWAYS_HIDDEN, calls KeyboardUtil.alwaysHideKeyboard and reports
 * false to the host activity through OnDataSelected. It also takes the
 * BmrTileAdapter.ItemButtonClick callbacks.
 */
package com.seltafen.fitness.questionaire

import android.view.View
import android.view.WindowManager
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataSelected
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.helper.KeyboardVisibilityDetector
import com.seltafen.fitness.ui.helper.KeyboardVisibilityListener
import com.seltafen.fitness.ui.onboarding.adapter.BmrTileAdapter

class BmrQuestFragment: BaseFragment<BaseQuestionnaireViewModel>(),
    BmrTileAdapter.ItemButtonClick, KeyboardVisibilityListener{
    companion object {
        /**
         * Creates the fragment with no arguments bundle.
         */
        fun newInstance(): BmrQuestFragment {
            return BmrQuestFragment()
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.bmr_tile_fragment
    }

    override val viewModel: BaseQuestionnaireViewModel get() {
        TODO("Not yet implemented")
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Without an attached activity the listener is skipped, but requireActivity on the next
        // line would then throw.
        activity?.let { KeyboardVisibilityDetector.setKeyboardVisibilityListener(it, this) }
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The host activity must implement OnDataSelected, or the cast that follows fails with
        // ClassCastException.
        KeyboardUtil.alwaysHideKeyboard(activity)
        (activity as OnDataSelected).onDataSelected(false)
    }

    override fun onItemClick(position: Int, isUserAdded: Boolean) {
        TODO("Not yet implemented")
    }

    override fun onCurrentTileSelected(pos: Int) {
        TODO("Not yet implemented")
    }

    override fun onKeyboardVisibilityChanged(keyboardVisible: Boolean) {
        TODO("Not yet implemented")
    }
}
