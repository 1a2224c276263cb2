/*
 * Shows one explore page. On view setup it reads the ExploreConfig argument, hands it to the view
 * model and binds a list adapter that reports taps back to this fragment. View-model events drive
 * the loader, the cell list, error toasts and Vimeo playback, while favorites and user updates are
 * forwarded to the view model. A tap is routed by the cell's type string to a schedule or meal
 * screen, a workout, a recipe or a resource, and workouts, recipes and resources first pass the
 * lock check. Screens started with request code 235 make the adapter redraw when they return
 * RESULT_OK.
 */
package com.seltafen.fitness.explore

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreAdapter
import com.seltafen.fitness.explore.cell.ExploreCell
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.viewmodel.HomeExploreViewModel
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.nutrition.activities.FoodDetailActivity
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.chat.VideoPlayerActivity
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.data.LaunchSource
import com.seltafen.fitness.ui.enums.MediaEnums
import com.seltafen.fitness.ui.home.WorkoutListActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.workout.WorkoutDetailActivity
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.seltafen.fitness.utils.openDocumentChooser
import com.seltafen.fitness.utils.startBrowserWithUrl
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.ExploreEntrySubType
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.util.AnalyticsUtils
import java.util.Locale
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * One page of the explore tab: the sections of one explore type (workouts, nutrition or
 * resources). Locked entries lead to plan purchase, or to the pending-activation notice when the
 * user can't buy.
 */
class HomeExploreFragment : BaseFragment<HomeExploreViewModel>(), FragmentNavigation,
    ExploreAdapter.ExploreCellClickListener {

    /**
     * Provided by Koin's viewModel delegate, so it is created on first access and kept across
     * configuration changes of this fragment.
     */
    override val viewModel: HomeExploreViewModel by viewModel()

    /**
     * Null until viewInitialization runs; the observers and the result handler use ?. so nothing
     * happens before then.
     */
    var mAdapter: ExploreAdapter? = null

    override fun getLayoutRes(): Int = R.layout.fragment_home_explore

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (arguments?.getSerializable(EXPLORE_TYPE) as? ExploreConfig)?.let { viewModel.setExploreType(it) }
        // The adapter takes this fragment as its click listener, so every row tap comes back to
        // onItemClick, onItemBookmarkClicked or onSeeMoreClicked.
        mAdapter = ExploreAdapter(this)
        view.findViewById<RecyclerView>(R.id.rv).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = mAdapter
        }
        // Observers are attached last, once the adapter exists to receive the first cell list.
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        // Bound to viewLifecycleOwner, so these observers detach with the view rather than with
        // the fragment.
        viewModel.loader.observe(viewLifecycleOwner, EventObserver {
            Visibility(it, requireView().findViewById(R.id.loader))
        })
        viewModel.mExploreCellListLive.observe(viewLifecycleOwner, EventObserver {
            // toList makes a new list, so later changes to the view model's collection don't alter
            // the adapter's items.
            mAdapter?.updateItems(it.toList())
        })
        viewModel.mExploreResponseLive.observe(viewLifecycleOwner, EventObserver {
            if (it is DataState.Failure) showToast(it.errorMessage)
        })
        viewModel.mVimeoUrlParsedLive.observe(viewLifecycleOwner, EventObserver {
            // An empty parsed Vimeo URL opens nothing.
            if (it.isNotEmpty()) openVideoPlayer(it)
        })
        // Observed so that the nutrition tab's BMR source stays active.
        viewModel.bmrLiveData.observe(viewLifecycleOwner) {}
        // The first favorites answer triggers the first load.
        AppInfoRepository.observeFavoritesInfo().observe(viewLifecycleOwner) {
            viewModel.onFavoritesObserved(it)
        }
        UserRepository.getCurrent().observe(viewLifecycleOwner) {
            // Every emission of the current user, including the first one delivered on observe,
            // calls onUserUpdated.
            viewModel.onUserUpdated()
        }
    }

    /**
     * Only 235 is handled here; results of the recipe screen (57007) and the onboarding screen
     * (43981) go only to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A program or meal schedule was started: redraw the active and scheduled tags.
        if (requestCode == 235 && resultCode == Activity.RESULT_OK) mAdapter?.notifyDataSetChanged()
    }

    /**
     * Matches cell.type against each entry type's string value; a type that matches none of them
     * does nothing.
     */
    override fun onItemClick(cell: ExploreItemCell) {
        when (cell.type) {
            ExploreEntryType.SCHEDULES.value -> {
                val intent = Intent(requireContext(), ProgramScheduleDetailsActivity::class.java)
                intent.putExtra(EXPLORE_ITEM_CELL, cell)
                startActivityForResult(intent, 235)
            }

            // Compared with the lowercased meal-schedule value, so cell.type must be in that
            // lowercase form to match.
            ExploreEntryType.MEAL_SCHEDULE.value.lowercase(Locale.getDefault()) -> {
                val intent = Intent(requireContext(), MealScheduleDetailsActivity::class.java)
                intent.putExtra(EXPLORE_ITEM_CELL, cell)
                startActivityForResult(intent, 235)
            }

            ExploreEntryType.MEAL_PLANS.value -> {
                val intent = Intent(requireContext(), MealPlanDetailsActivity::class.java)
                // Meal plans pass only the exploreId under the same extra key, while schedules
                // pass the whole cell.
                intent.putExtra(EXPLORE_ITEM_CELL, cell.exploreId)
                startActivity(intent)
            }

            ExploreEntryType.WORKOUTS.value -> {
                // The item is blocked only when the user's explore is locked and the cell's own
                // flag is set.
                if (isLocked(cell.isLocked)) openLockedContent() else openWorkout(cell)
            }

            ExploreEntryType.FOOD_RECIPES.value -> {
                if (isLocked(cell.isLockable)) openLockedContent() else openRecipe(cell)
            }

            ExploreEntryType.RESOURCES.value -> {
                if (isLocked(cell.isLocked)) openLockedContent() else openResource(cell)
            }
        }
    }

    /**
     * Needs both conditions; with no current user it returns false, so the content opens. Example:
     * a locked user and a cell flag of false give false, and the workout opens.
     */
    private fun isLocked(cellLocked: Boolean) =
        UserRepository.getCurrentUser()?.isExploreLocked() == true && cellLocked

    private fun openLockedContent() {
        // With no current user this takes the notice branch, since null is not true.
        if (UserRepository.getCurrentUser()?.showExplorePurchase() == true) {
            AnalyticsUtils.logEvent("screen_launched_explore_plans", hashMapOf("source" to "app"))
            startActivity(Intent(requireActivity(), PlanPurchaseActivity::class.java).apply {
                putExtra("planFromExplore", true)
            })
        } else {
            DialogPopup.setTitle(getString(R.string.pendingActivation))
                .setMessage(getString(R.string.exploreContentSelectMessage))
                .isCancellable(true)
                .setNegativeButtonText(getString(R.string.okay)) {}
                .show(childFragmentManager)
        }
    }

    private fun openWorkout(cell: ExploreItemCell) {
        // Today's date as an eight-digit yyyyMMdd string, passed to either workout screen.
        val date = DateHelper.getCurrentDate("yyyyMMdd")
        // A workout with alternatives opens the list of its alternatives.
        if (viewModel.hasAlternates(cell.exploreId)) {
            val intent = Intent(requireActivity(), WorkoutListActivity::class.java)
            // The list screen receives the alternatives from the view model instead of a single
            // workout id.
            intent.putExtra("key_workout_cells", viewModel.getWorkoutCells(cell.exploreId))
            intent.putExtra("selectedDate", date)
            intent.putExtra("workoutSource", "explore")
            startActivity(intent)
            return
        }
        val intent = Intent(requireContext(), WorkoutDetailActivity::class.java)
        intent.putExtra("workoutId", cell.exploreId)
        intent.putExtra("selectedDate", date)
        // Maps explore subtypes to the workout screen's type values: workouts to WORKOUT and
        // cardios to CARDIO; any other subtype, null included, is passed unchanged.
        intent.putExtra(
            "workout_type",
            when (cell.subType) {
                "workouts" -> HomeDataUtils.WorkoutTypes.WORKOUT.value
                "cardios" -> HomeDataUtils.WorkoutTypes.CARDIO.value
                else -> cell.subType
            }
        )
        intent.putExtra("workoutSource", "explore")
        startActivity(intent)
    }

    private fun openRecipe(cell: ExploreItemCell) {
        // Nothing opens when the view model has no food for this id.
        viewModel.getSelectedFood(cell.exploreId)?.let { food ->
            val intent = Intent(activity, FoodDetailActivity::class.java)
            intent.putExtra("key_food_item", food)
            intent.putExtra("key_selected_date", DateHelper.getCurrentDate("yyyyMMdd"))
            intent.putExtra("source", LaunchSource.EXPLORE.value)
            startActivityForResult(intent, 57007)
        }
    }

    private fun openResource(cell: ExploreItemCell) {
        when (cell.subType) {
            ExploreEntrySubType.RESOURCE_VIDEO.value -> {
                // A video resource without media does nothing.
                val media = cell.media ?: return
                when (media.type) {
                    MediaEnums.YOUTUBE.value -> {}
                    // Vimeo links go through the view model, and the playable URL comes back
                    // through mVimeoUrlParsedLive.
                    MediaEnums.VIMEO.value -> media.url?.let { viewModel.getVimeoVideo(it) }
                    // The player opens only if resolveUrl hands back a non-null URL.
                    MediaEnums.VIDEO.value -> media.resolveUrl { url -> if (url != null) openVideoPlayer(url) }
                    else -> media.url?.let { activity?.startBrowserWithUrl(it) }
                }
            }

            ExploreEntrySubType.RESOURCE_DOCUMENT.value -> {
                val url = cell.media?.url
                // Null or empty document URLs are ignored.
                if (url.isNullOrEmpty()) return
                if (cell.media?.type == MediaEnums.FILE.value || cell.media?.type == MediaEnums.LINK.value) {
                    // Uses the media's own mime type for FILE media, otherwise a guess from the
                    // URL, and falls back to text/html when neither is known; a LINK ignores
                    // media.mimeType and uses the guess from the URL.
                    val mimeType = (if (cell.media?.type == MediaEnums.FILE.value) cell.media?.mimeType else null)
                        ?: FileUtils.getMimeType(Uri.parse(url))
                    activity?.openDocumentChooser(url, mimeType ?: "text/html")
                } else {
                    // Documents of any other media type open in the browser instead of a chooser.
                    activity?.startBrowserWithUrl(url)
                }
            }

            ExploreEntrySubType.RESOURCE_LINK.value ->
                DeepLinkNavigator.navigateToDeepLinkDestination(cell.exploreId, activity as BaseActivity<*>)
        }
    }

    /**
     * Shared by Vimeo results and plain videos; the URL is passed as video_url.
     */
    private fun openVideoPlayer(url: String) {
        startActivity(Intent(activity, VideoPlayerActivity::class.java).apply { putExtra("video_url", url) })
    }

    override fun onItemBookmarkClicked(exploreCell: ExploreItemCell) {
        // Passes both id and type so the view model can toggle the right bookmark.
        viewModel.toggleBookmark(exploreCell.exploreId, exploreCell.type)
    }

    override fun onSeeMoreClicked(exploreItemCell: ExploreCell) {
        // No list opens when the view model finds no related item for the section; otherwise the
        // list screen is started with code 235, so its OK result redraws this page.
        viewModel.getRelatedDataItem(exploreItemCell)?.let { dataItem ->
            startActivityForResult(Intent(requireContext(), ExploreListActivity::class.java).apply {
                putExtra("explore_type", viewModel.mExploreType)
                putExtra("explore_item_cell", dataItem)
            }, 235)
        }
    }

    override fun onSkipClicked() {}

    override fun calorieInfoClick() {
        TargetCaloriesViewMoreFragment().show(childFragmentManager, "target_calories")
    }

    override fun openOnBoardingClick() {
        AnalyticsUtils.logEvent("onboarding_started")
        HubSpotManager.logHubSpotEvent("client_onboarding_started")
        startActivityForResult(Intent(activity, OnBoardingActivity::class.java), 43981)
    }

    companion object {
        private const val EXPLORE_TYPE = "explore_type"
        private const val EXPLORE_ITEM_CELL = "explore_item_cell"

        /**
         * Stores the config under explore_type; viewInitialization reads it back, and a missing or
         * non-ExploreConfig argument leaves the type unset.
         */
        fun newInstance(type: ExploreConfig): HomeExploreFragment = HomeExploreFragment().apply {
            arguments = Bundle().apply { putSerializable(EXPLORE_TYPE, type) }
        }
    }
}
