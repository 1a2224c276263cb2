/*
 * Shows a grid of explore programs from a view model shared with the host activity, and sends taps
 * on them to detail screens. viewInitialization sets up the views, the back button and the
 * LiveData observers before it asks the view model to enqueue program data, so later results land
 * in an adapter that already exists. Each cell list the view model posts sets the grid's span
 * lookup and then replaces the adapter items. The title is bound separately. Schedule items open a
 * detail activity that returns a result under request code 235, and an OK result from it finishes
 * the host activity.
 */
package com.seltafen.fitness.explore

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreAdapter
import com.seltafen.fitness.explore.adapter.ExploreGridMultiAdapter
import com.seltafen.fitness.explore.cell.DetailDescriptionCell
import com.seltafen.fitness.explore.cell.DetailTitleCell
import com.seltafen.fitness.explore.cell.ExploreCell
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.viewmodel.HomeExploreSelectProgramViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.data.ExploreEntryType
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class HomeExploreSelectProgramFragment :
    BaseFragment<HomeExploreSelectProgramViewModel>(),
    FragmentNavigation,
    ExploreAdapter.ExploreCellClickListener {

    override fun getLayoutRes(): Int = R.layout.fragment_explore_program_list

    /**
     * Koin's sharedViewModel scopes this instance to the host activity, so other fragments in that
     * activity see the same mIsWelcomeMode and LiveData.
     */
    override val viewModel: HomeExploreSelectProgramViewModel by sharedViewModel()

    /**
     * Created in setupRecyclerView, which runs before the observers are attached, so updateItems
     * finds an adapter to update.
     */
    var mListAdapter: ExploreGridMultiAdapter? = null

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupView()
        setupListener()
        setupViewModelObserver()
        // Runs last so that the loader and cell list observers are already registered when data
        // starts to arrive.
        viewModel.enqueueProgramData()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Matches the request code that onItemClick uses when it opens a schedule cell; other
            // request codes are ignored.
            235 -> {
                handleScheduleRequest(resultCode)
            }
        }
    }

    private fun handleScheduleRequest(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                // A confirmed schedule closes the whole host activity instead of returning to this
                // list; a cancel or any other result leaves the list on screen.
                activity?.finish()
            }
        }
    }

    private fun setupViewModelObserver() {
        viewModel.loader.observe(viewLifecycleOwner, EventObserver {
            Visibility(it, requireView().findViewById<ProgressBar>(R.id.loader))
        })

        viewModel.mCellListLive.observe(viewLifecycleOwner, EventObserver { cellList ->
            var count = 0
            cellList.firstOrNull { it is DetailTitleCell }?.let {
                count++
            }
            cellList.firstOrNull { it is DetailDescriptionCell }?.let {
                count++
            }
            // When neither header cell is present, the lookup set for an earlier list stays in
            // place.
            if (count > 0) {
                val lManager =
                    ((requireView().findViewById(R.id.rv) as RecyclerView).layoutManager) as? GridLayoutManager
                // The fallback of 2 applies only when the layout manager is not a
                // GridLayoutManager, and then lManager is null, so no lookup is set.
                val spanCount = lManager?.spanCount ?: 2
                // The leading title/description cells take the full row
                lManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Only the first count positions are widened, so the header cells are
                        // expected at the front of the list. With 2 columns and count 2, positions
                        // 0 and 1 span 2 and the rest span 1. With the single column from
                        // setupRecyclerView, every position spans 1.
                        return if (position < count) {
                            spanCount
                        } else {
                            1
                        }
                    }
                }
            }

            // The span lookup is set before the items are pushed, so the next layout pass uses it.
            mListAdapter?.updateItems(cellList)
        })

        viewModel.mTitleLive.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<AppCompatTextView>(R.id.tv_title).text = it
        })

        viewModel.mExploreResponseLive.observe(viewLifecycleOwner, EventObserver {

        })
    }


    private fun setupView() {
        arguments?.let {
            // A missing key reads as false, which is also the value newInstance stores when it is
            // given null.
            val isWelcome = it.getBoolean("iswelcome")
            viewModel.mIsWelcomeMode = isWelcome
            // INVISIBLE hides the back button in welcome mode but keeps its space in the layout.
            requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility =
                if (isWelcome) View.INVISIBLE else View.VISIBLE
        }
        setupRecyclerView(1)
    }


    private fun setupRecyclerView(spanCount: Int) {
        // The list starts as a one-column grid with an empty adapter that reports cell clicks back
        // to this fragment.
        requireView().findViewById<RecyclerView>(R.id.rv).layoutManager =
            GridLayoutManager(context, spanCount)
        mListAdapter = ExploreGridMultiAdapter(listOf(), this)
        requireView().findViewById<RecyclerView>(R.id.rv).adapter = mListAdapter
    }

    private fun setupListener() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setSafeOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onItemClick(cell: ExploreItemCell) {
        when (cell.type) {
            ExploreEntryType.SCHEDULES.value -> {
                // Schedules pass the whole cell as an extra and wait for a result; meal plans pass
                // only exploreId and expect no result.
                val intent = Intent(requireContext(), ProgramScheduleDetailsActivity::class.java)
                intent.putExtra("explore_item_cell", cell)
                startActivityForResult(intent, 235)
            }
            ExploreEntryType.MEAL_PLANS.value -> {
                val intent = Intent(requireContext(), MealPlanDetailsActivity::class.java)
                intent.putExtra("explore_item_cell", cell.exploreId)
                startActivity(intent)
            }
        }
    }

    override fun onSeeMoreClicked(exploreItemCell: ExploreCell) {
    }

    override fun onSkipClicked() {
        activity?.finish()
    }

    override fun calorieInfoClick() {

    }

    override fun onItemBookmarkClicked(exploreCell: ExploreItemCell) {

    }

    override fun openOnBoardingClick() {

    }

    override fun statusBarColor(): Int {
        return R.color.title_view_background
    }

    companion object {
        fun newInstance(isWelcome: Boolean?): HomeExploreSelectProgramFragment {
            return HomeExploreSelectProgramFragment().apply {
                val bundle = Bundle()
                // A null flag is stored as false, so setupView always finds a boolean under this
                // key.
                bundle.putBoolean("iswelcome", isWelcome ?: false)
                arguments = bundle
            }
        }
    }
}
