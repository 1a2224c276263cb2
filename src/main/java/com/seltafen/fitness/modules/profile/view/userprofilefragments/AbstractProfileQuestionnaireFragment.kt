/*
 * Base for the profile questionnaire screen. After preparation it requests the questions and
 * observes the question list for the life of the view. A successful cell list goes to the subclass
 * for display, and a failure passes on its message. Other states are ignored.
 */
package com.seltafen.fitness.modules.profile.view.userprofilefragments

import android.view.View
import com.seltafen.fitness.modules.profile.viewmodel.ProfileQuestionnaireViewModel
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractProfileQuestionnaireFragment : BaseFragment<ProfileQuestionnaireViewModel>() {
    override val viewModel: ProfileQuestionnaireViewModel by viewModel()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        viewModel.getQuestions()
        observeDataChange()
    }

    private fun observeDataChange() {
        // This observer is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed. A recreated view registers a new one.
        viewModel.questionListLiveData.observe(viewLifecycleOwner, {
            if (it is DataState.Success) {
                onGetProfileQuestionnaireListResponse(it.data)
            } else if (it is DataState.Failure) {
                onError(it.errorMessage)
            }
        })
    }

    abstract fun onGetProfileQuestionnaireListResponse(list: List<Cell>)

    abstract fun onError(errorMessage: String)
}
