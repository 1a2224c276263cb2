/*
 * Hosts the reminder screens: on creation it puts ReminderListFragment into the main container, it
 * slides out to the right when finishing, and it releases its view model when destroyed.
 */
package com.seltafen.fitness.reminder

import android.os.Bundle
import androidx.annotation.LayoutRes
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.ReminderViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class ReminderActivity : BaseScopeActivity<ReminderViewModel>(), FragmentNavigation {

    @LayoutRes
    override fun getLayoutRes(): Int = R.layout.activity_reminder
    /**
     * This activity-scoped instance is the one ReminderDetailFragment gets through
     * sharedViewModel.
     */
    override val viewModel: ReminderViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation, including recreation after a configuration change.
        addFragments(this, ReminderListFragment.instance(), R.id.mainContent, false, false, true)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super, so fragments have already been torn down when the view model is
        // destroyed.
        viewModel.destroy()
    }

}
