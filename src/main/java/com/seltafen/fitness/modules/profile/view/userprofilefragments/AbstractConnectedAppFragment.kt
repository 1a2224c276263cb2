/*
 * Relays connected-app updates from the view model to the subclass hooks once the view is
 * prepared. Both view model streams are wrapped in EventObserver before their content reaches a
 * hook. Each change to the current user in UserRepository makes the view model refresh through
 * onUserUpdated.
 */
package com.seltafen.fitness.modules.profile.view.userprofilefragments

import android.view.View

import com.seltafen.fitness.modules.profile.viewmodel.ConnectedAppViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.repository.core.UserRepository

import kotlin.Pair

import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractConnectedAppFragment : BaseFragment<ConnectedAppViewModel>() {

    override val viewModel by viewModel<ConnectedAppViewModel>()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        viewModel.mConnectedApps.observe(viewLifecycleOwner, EventObserver { list ->
            onConnectedAppLoaded(list)
        })

        viewModel.fitBitDisconnected.observe(
            viewLifecycleOwner,
            EventObserver { response ->
                onFitbitDisconnected(response)
            })

        // This is bound to the view lifecycle owner, so updates stop when the view is destroyed.
        // The emitted user value is not read, because only the change itself triggers the refresh.
        UserRepository.getCurrent().observe(viewLifecycleOwner) {
            viewModel.onUserUpdated()
        }
    }

    abstract fun onConnectedAppLoaded(list: List<Cell>)

    abstract fun onFitbitDisconnected(response: Pair<Boolean, FitnessTracker?>)
}
