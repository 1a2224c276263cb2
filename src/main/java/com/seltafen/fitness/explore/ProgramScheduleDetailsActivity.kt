/*
 * Hosts one schedule detail fragment for an explore item passed in by the launching intent. On a
 * fresh start, onCreate reads the serialized cell from the intent, builds the fragment from it and
 * places it in the container after clearing the back stack. The view model comes from Koin.
 */
package com.seltafen.fitness.explore

import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.viewmodel.ProgramScheduleDetailViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class ProgramScheduleDetailsActivity : BaseScopeActivity<ProgramScheduleDetailViewModel>(),
    FragmentNavigation {

    override val viewModel: ProgramScheduleDetailViewModel by viewModel()

    /**
     * @return layoutId
     */
    override fun getLayoutRes(): Int {
        return R.layout.activity_schedule_details
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
        setupListener()
        setupViewModelObserver()
        // Skipped when the activity is rebuilt from saved state, because the framework restores
        // the earlier fragment itself and opening another would place a second copy over it.
        if (savedInstanceState == null) {
            openListFragment()
        }
    }

    private fun openListFragment() {
        // The safe cast turns a missing extra, or one of another type, into null, and then nothing
        // is placed in the container.
        val cell = intent.getSerializableExtra("explore_item_cell") as? ExploreItemCell
        cell?.let {
            startWithClearBackStack(
                this,
                com.dgates.app.R.id.container,
                ProgramScheduleDetailFragment.newInstance(cell)
            )
        }
    }

    private fun setupListener() {

    }

    private fun setupView() {

    }

    private fun setupViewModelObserver() {

    }
}
