/*
 * Base for the user profile screen. After preparation it requests the user's details and then
 * observes the profile list for the life of the view. A successful cell list goes to the subclass
 * to render, and a failure hands over its message. Other states are ignored.
 */
package com.seltafen.fitness.modules.profile.view.userprofilefragments

import android.view.View
import com.seltafen.fitness.modules.profile.viewmodel.UserProfileViewModel
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractUserProfileFragment : BaseFragment<UserProfileViewModel>() {
    override val viewModel: UserProfileViewModel by viewModel()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view = view)
        // The request is made before observing. When the observer attaches to an active view,
        // LiveData delivers the latest value it already holds.
        viewModel.getUserDetail()
        observeDataChange()
    }

    private fun observeDataChange() {
        viewModel.profileListLiveData.observe(viewLifecycleOwner, {
            if (it is DataState.Success) {
                onGetProfileListResponse(it.data)
            } else if (it is DataState.Failure) {
                onError(it.errorMessage)
            }
        })
    }

    abstract fun onGetProfileListResponse(list: List<Cell>)

    abstract fun onError(errorMessage: String)
}
