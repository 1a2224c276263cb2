/*
 * Shows a grid of explore content for one explore config and sends taps on its cells to detail,
 * purchase, video, document or link screens. viewInitialization runs three steps in order.
 * setupView puts the arguments into the view model and builds the grid, or asks for a collection
 * by id. setupListener wires the back button. setupViewModelObserver then feeds cells, title,
 * loaded items and parsed video URLs back into the views. The view model is shared with the host
 * activity through Koin, so its explore type and data outlive this fragment's view. Schedule
 * detail screens return through request code 235 to rebuild the cells.
 */
package com.seltafen.fitness.explore

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreAdapter
import com.seltafen.fitness.explore.adapter.ExploreGridMultiAdapter
import com.seltafen.fitness.explore.cell.DetailDescriptionCell
import com.seltafen.fitness.explore.cell.DetailTitleCell
import com.seltafen.fitness.explore.cell.ExploreCell
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.viewmodel.HomeExploreListViewModel
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.nutrition.activities.FoodDetailActivity
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.setSafeOnClickListener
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
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.workout.WorkoutDetailActivity
import com.seltafen.fitness.utils.openDocumentChooser
import com.seltafen.fitness.utils.startBrowserWithUrl
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.ExploreDataItem
import com.seltafen.repository.data.ExploreEntrySubType
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.util.AnalyticsUtils
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_home_explore_list.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class HomeExploreListFragment : BaseFragment<HomeExploreListViewModel>(), FragmentNavigation,
    ExploreAdapter.ExploreCellClickListener {
    /**
     * Null until setupRecyclerView runs, and replaced with a fresh, empty adapter on each call, so
     * cells that arrive before any data item is set have nowhere to go.
     */
    var mListAdapter: ExploreGridMultiAdapter? = null

    companion object {
        const val EXPLORE_TYPE = "explore_type"
        const val EXPLORE_ITEM_CELL = "explore_item_cell"
        const val EXPLORE_COLLECTION_ID = "explore_collection_id"

        /**
         * Packs the config as Serializable, the item as Parcelable and the collection id as a
         * string under the keys setupView reads back; a null item makes setupView load by
         * collection id instead.
         */
        fun newInstance(
            type: ExploreConfig?,
            item: ExploreDataItem?,
            collectionId: String? = null
        ): HomeExploreListFragment {
            return HomeExploreListFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable(EXPLORE_TYPE, type)
                bundle.putParcelable(EXPLORE_ITEM_CELL, item)
                bundle.putString(EXPLORE_COLLECTION_ID, collectionId)
                arguments = bundle
            }
        }
    }

    /**
     * sharedViewModel scopes the view model to the host activity, so other fragments of that
     * activity see the same state.
     */
    override val viewModel: HomeExploreListViewModel by sharedViewModel()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_home_explore_list
    }

    /**
     * setupView runs first, so when the data item comes from the arguments the adapter already
     * exists by the time the observers start delivering cells.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupView()
        setupListener()
        setupViewModelObserver()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 235 is the request code used for both the schedule and meal schedule detail screens in
        // onItemClick; the food detail code 57007 only reaches super.
        if (requestCode == 235) {
            handleScheduleDetailResult(resultCode)
        }
    }

    private fun handleScheduleDetailResult(resultCode: Int) {
        // Cells are rebuilt only after a successful result and only when an explore type has been
        // set; the new list arrives through mCellListLive.
        if (resultCode == Activity.RESULT_OK && viewModel.mExploreType?.key != null) {
            viewModel.parseCellData()
        }
    }

    private fun setupViewModelObserver() {
        viewModel.loader.observe(viewLifecycleOwner, EventObserver {
            Visibility(it, requireView().findViewById(R.id.loader))
        })

        // spanSize counts which header kinds are present (0, 1 or 2) and treats them as the first
        // positions. For example, with a title, a description and items on a 2-column grid,
        // positions 0 and 1 span 2 and position 2 onward span 1. With no header cell, the layout
        // manager keeps its existing lookup.
        viewModel.mCellListLive.observe(viewLifecycleOwner, EventObserver { cells ->
            var spanSize = 0
            if (cells.any { it is DetailTitleCell }) spanSize++
            if (cells.any { it is DetailDescriptionCell }) spanSize++

            if (spanSize > 0) {
                val layoutManager = rv.layoutManager as? GridLayoutManager
                val spanCount = layoutManager?.spanCount ?: 2
                // Header cells take the full row, the rest one column each
                layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int =
                        if (position < spanSize) spanCount else 1
                }
            }

            mListAdapter?.updateItems(cells)
        })

        viewModel.mTitle.observe(viewLifecycleOwner) {
            tv_title.text = it
        }

        viewModel.mVimeoUrlParsedLive.observe(viewLifecycleOwner, EventObserver {
            openVideoPlayer(it)
        })

        // On success the grid is rebuilt from the loaded item before the cells are parsed, so the
        // adapter exists when they arrive; other states such as loading are ignored here.
        viewModel.mExploreItemLive.observe(viewLifecycleOwner, EventObserver { dataState ->
            when (dataState) {
                is DataState.Success -> {
                    setExploreDataItem(dataState.data)
                    if (viewModel.mExploreType?.key != null) {
                        viewModel.parseCellData()
                    }
                }
                is DataState.Failure -> {
                    showToast(dataState.errorMessage)
                }
                else -> {}
            }
        })
    }

    /**
     * The config is optional; without it the view model keeps whatever explore type it already
     * holds.
     */
    private fun setupView() {
        val exploreType: ExploreConfig? =
            arguments?.getSerializable(EXPLORE_TYPE) as? ExploreConfig
        exploreType?.let {
            viewModel.setExploreType(it)
        }
        val exploreDataItem: ExploreDataItem? =
            arguments?.getParcelable(EXPLORE_ITEM_CELL)

        if (exploreDataItem != null) {
            setExploreDataItem(exploreDataItem)
        } else {
            // A missing collection id is passed on as an empty string.
            viewModel.enqueueForCollection(arguments?.getString(EXPLORE_COLLECTION_ID) ?: "")
        }

        // The toolbar title starts hidden; the scroll listener decides later when to show it.
        Visibility(false, requireView().findViewById(R.id.tv_title))
    }

    private fun setExploreDataItem(exploreDataItem: ExploreDataItem?) {
        // setExploreData returns the column count for the item; a null item falls back to 2
        // columns.
        val noOfColumn = exploreDataItem?.let { viewModel.setExploreData(it) } ?: 2
        setupRecyclerView(spanCount = noOfColumn)
    }

    /**
     * Each call installs a new layout manager and an empty adapter, so the grid stays blank until
     * mCellListLive delivers cells again.
     */
    private fun setupRecyclerView(spanCount: Int) {
        rv.layoutManager = GridLayoutManager(context, spanCount)
        mListAdapter = ExploreGridMultiAdapter(emptyList(), this)
        rv.adapter = mListAdapter

        // The toolbar title appears once the first fully visible position is past 1, which means
        // the header rows have scrolled away, and only if the list holds a DetailTitleCell. For
        // example, position 2 fully visible with a title cell shows it, while position 1 hides it.
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The plain cast holds because setupRecyclerView always sets a GridLayoutManager
                // just above.
                val manager = (recyclerView.layoutManager as GridLayoutManager)
                if (manager.findFirstCompletelyVisibleItemPosition() > 1) {
                    if (mListAdapter?.items?.filterIsInstance<DetailTitleCell>()
                            ?.firstOrNull() != null
                    ) {
                        Visibility(true, requireView().findViewById(R.id.tv_title))
                    } else {
                        Visibility(false, requireView().findViewById(R.id.tv_title))
                    }
                } else {
                    Visibility(false, requireView().findViewById(R.id.tv_title))
                }
            }
        })
    }

    private fun setupListener() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_back)
            .setSafeOnClickListener { activity?.onBackPressed() }
    }

    /**
     * Dispatches on the cell's type string; a type matching no branch does nothing.
     */
    override fun onItemClick(cell: ExploreItemCell) {
        when (cell.type) {
            // Passes the whole cell and waits for a result so that a RESULT_OK reply can rebuild
            // the list.
            ExploreEntryType.SCHEDULES.value -> {
                val intent = Intent(requireContext(), ProgramScheduleDetailsActivity::class.java)
                intent.putExtra(EXPLORE_ITEM_CELL, cell)
                startActivityForResult(intent, 235)
            }

            // Unlike schedules, only the explore id goes under EXPLORE_ITEM_CELL, and no result is
            // awaited.
            ExploreEntryType.MEAL_PLANS.value -> {
                val intent = Intent(requireContext(), MealPlanDetailsActivity::class.java)
                intent.putExtra(EXPLORE_ITEM_CELL, cell.exploreId)
                startActivity(intent)
            }

            ExploreEntryType.WORKOUTS.value -> {
                // A locked user tapping a locked cell is gated. If showExplorePurchase is true,
                // openPlanPurchase returns Unit, which is non-null, so the run block is skipped.
                // Otherwise let yields null and the pending-activation dialog is shown instead.
                if (UserRepository.getCurrentUser()?.isExploreLocked() == true && cell.isLocked) {
                    UserRepository.getCurrentUser()
                        ?.let { if (it.showExplorePurchase()) openPlanPurchase() else null } ?: run {
                        DialogPopup.setTitle(getString(R.string.pendingActivation))
                            .setMessage(getString(R.string.exploreContentSelectMessage))
                            .isCancellable(true)
                            .setNegativeButtonText(getString(R.string.okay)) {
                            }.show(childFragmentManager)
                    }
                } else {
                    val intent = Intent(requireContext(), WorkoutDetailActivity::class.java)
                    intent.putExtra(
                        "workoutId",
                        cell.exploreId
                    )
                    intent.putExtra(
                        "selectedDate",
                        DateHelper.getCurrentDate("yyyyMMdd")
                    )
                    // Subtype "workouts" maps to the WORKOUT value, "cardios" maps to CARDIO, and
                    // any other subtype is passed through unchanged.
                    intent.putExtra(
                        "workout_type",
                        if (cell.subType == "workouts") HomeDataUtils.WorkoutTypes.WORKOUT.value
                        else if (cell.subType == "cardios") HomeDataUtils.WorkoutTypes.CARDIO.value
                        else cell.subType
                    )
                    intent.putExtra(
                        "workoutSource",
                        "explore"
                    )
                    startActivity(intent)
                }
            }

            // Matches against the lowercased MEAL_SCHEDULE value in the default locale, so the
            // cell type must arrive in that lowercase form.
            ExploreEntryType.MEAL_SCHEDULE.value.lowercase(Locale.getDefault()) -> {
                val intent = Intent(requireContext(), MealScheduleDetailsActivity::class.java)
                intent.putExtra(EXPLORE_ITEM_CELL, cell)
                startActivityForResult(intent, 235)
            }

            ExploreEntryType.FOOD_RECIPES.value -> {
                // Recipes are gated on isLockable, while workouts and resources check isLocked.
                if (UserRepository.getCurrentUser()?.isExploreLocked() == true && cell.isLockable) {
                    UserRepository.getCurrentUser()
                        ?.let { if (it.showExplorePurchase()) openPlanPurchase() else null } ?: run {
                        DialogPopup.setTitle(getString(R.string.pendingActivation))
                            .setMessage(getString(R.string.exploreContentSelectMessage))
                            .isCancellable(true)
                            .setNegativeButtonText(getString(R.string.okay)) {
                            }.show(childFragmentManager)
                    }
                } else {
                    // If the view model finds no food for this id, the tap does nothing.
                    viewModel.getSelectedFood(cell.exploreId)?.let { item ->
                        val intent = Intent(activity, FoodDetailActivity::class.java)
                        // The extras are written into this fragment's own arguments bundle and
                        // then copied into the intent, so the arguments keep these keys. With no
                        // arguments, the intent carries no extras.
                        arguments?.also { bundle ->
                            bundle.putParcelable("key_food_item", item)
                            bundle.putString(
                                "key_selected_date",
                                DateHelper.getCurrentDate("yyyyMMdd")
                            )
                            bundle.putString(
                                "source",
                                LaunchSource.EXPLORE.value
                            )
                            intent.putExtras(bundle)
                        }
                        // This result code is not handled in onActivityResult, so returning from
                        // food detail does not refresh the grid.
                        startActivityForResult(intent, 57007)
                    }
                }
            }

            // Uses the same purchase-or-dialog gate as workouts before opening the resource by
            // subtype.
            ExploreEntryType.RESOURCES.value -> {
                if (UserRepository.getCurrentUser()?.isExploreLocked() == true && cell.isLocked) {
                    UserRepository.getCurrentUser()
                        ?.let { if (it.showExplorePurchase()) openPlanPurchase() else null } ?: run {
                        DialogPopup.setTitle(getString(R.string.pendingActivation))
                            .setMessage(getString(R.string.exploreContentSelectMessage))
                            .isCancellable(true)
                            .setNegativeButtonText(getString(R.string.okay)) {
                            }.show(childFragmentManager)
                    }
                } else {
                    when (cell.subType) {
                        ExploreEntrySubType.RESOURCE_VIDEO.value ->
                            handleResourceVideoClicked(cell)

                        ExploreEntrySubType.RESOURCE_DOCUMENT.value ->
                            handleResourceDocumentClicked(cell)

                        // The explore id itself is used as the deep link, and the host activity
                        // has to be a BaseActivity for the cast to succeed.
                        ExploreEntrySubType.RESOURCE_LINK.value ->
                            DeepLinkNavigator.navigateToDeepLinkDestination(
                                cell.exploreId,
                                activity as BaseActivity<*>
                            )

                        else -> {
                            // Nothing to open
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty URL. FILE media uses its own MIME type, or one derived from
     * the URL if it has none. LINK media always derives the type from the URL. Either falls back
     * to text/html when no type is found, and any other media type opens in the browser.
     */
    private fun handleResourceDocumentClicked(cell: ExploreItemCell) {
        if (!cell.media?.url.isNullOrEmpty()) {

            val defaultMimeType = "text/html"
            if (cell.media?.type == MediaEnums.FILE.value) {
                var mimeType = cell.media?.mimeType
                if (mimeType == null) {
                    val uri: Uri = Uri.parse(cell.media?.url)
                    mimeType = FileUtils.getMimeType(uri)
                }
                activity?.openDocumentChooser(cell.media?.url ?: "", mimeType ?: defaultMimeType)

            } else if (cell.media?.type == MediaEnums.LINK.value) {
                val uri: Uri = Uri.parse(cell.media?.url)
                val mimeType = FileUtils.getMimeType(uri)
                activity?.openDocumentChooser(cell.media?.url ?: "", mimeType ?: defaultMimeType)
            } else {
                activity?.startBrowserWithUrl(cell.media?.url ?: "")
            }

        }
    }

    /**
     * Media without a value ends the tap here; YouTube media is ignored.
     */
    private fun handleResourceVideoClicked(cell: ExploreItemCell) {
        val media = cell.media ?: return

        when (media.type) {
            MediaEnums.YOUTUBE.value -> {
                // Do nothing
            }

            MediaEnums.VIMEO.value -> {
                // The parsed playable URL comes back asynchronously through mVimeoUrlParsedLive,
                // whose observer opens the player.
                if (media.url != null) viewModel.getVimeoVideo(media.url!!)
            }

            MediaEnums.VIDEO.value -> {
                // The URL is delivered to a callback, and a null result opens nothing.
                media.resolveUrl { url ->
                    if (url != null)
                        openVideoPlayer(url)
                }
            }

            else -> {
                // Unknown media types with a URL are handed to the browser.
                if (media.url != null) activity?.startBrowserWithUrl(media.url!!)
            }
        }
    }

    /**
     * The player reads the address from the "video_url" extra.
     */
    private fun openVideoPlayer(url: String) {
        val plrIntent =
            Intent(activity, VideoPlayerActivity::class.java)
        plrIntent.putExtra("video_url", url)
        startActivity(plrIntent)
    }

    /**
     * Logs the explore plans analytics event before launching, and the extra tells the purchase
     * screen it was opened from explore.
     */
    private fun openPlanPurchase() {
        AnalyticsUtils.logEvent(
            "screen_launched_explore_plans",
            hashMapOf("source" to "app")
        )
        val planIntent =
            Intent(requireActivity(), PlanPurchaseActivity::class.java)
        planIntent.putExtra("planFromExplore", true)
        startActivity(planIntent)
    }

    /**
     * Toggling needs both the id and the type so the view model can find the entry.
     */
    override fun onItemBookmarkClicked(exploreCell: ExploreItemCell) {
        exploreCell?.let { viewModel.toggleBookmark(it.exploreId, it.type) }
    }

    /**
     * Left empty: this screen has no calorie info to show.
     */
    override fun calorieInfoClick() {
    }

    /**
     * The status bar takes the title view's background color.
     */
    override fun statusBarColor(): Int = R.color.title_view_background
    override fun openOnBoardingClick() {
    }

    /**
     * Left empty: "see more" has no action in this list.
     */
    override fun onSeeMoreClicked(exploreItemCell: ExploreCell) {
    }

    override fun onSkipClicked() {
    }
}
