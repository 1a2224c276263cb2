package com.seltafen.fitness.modules.home.view

import android.view.View
import com.seltafen.fitness.modules.home.viewmodel.HomeActivityViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * The home tab's day pager. It shares the home activity's view model and is told of chat and
 * booking count changes.
 */
abstract class AbstractHomePagerFragment : BaseFragment<HomeActivityViewModel>() {

    override val viewModel: HomeActivityViewModel by sharedViewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        getPlanData()
        viewModel.chatUnreadCountLiveData.observe(viewLifecycleOwner) {
            updateTotalMessages(it.toLong())
            updateChatIconVisibility(!viewModel.isChatModeHidden() || viewModel.hasGroups())
        }
        viewModel.bookingCountLiveData.observe(viewLifecycleOwner) {
            onBookingCountUpdated(it)
        }
    }

    abstract fun getPlanData()

    abstract fun updateTotalMessages(unreadCount: Long)

    abstract fun updateChatIconVisibility(chaticonVisibility: Boolean)

    abstract fun onBookingCountUpdated(count: Int?)
}
