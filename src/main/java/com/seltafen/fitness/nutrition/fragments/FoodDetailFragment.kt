/*
 * Shows one food's detail screen: a RecyclerView of cells built by the shared FoodDetailViewModel,
 * an optional video player above it, and back, edit, bookmark and fullscreen controls. The food
 * and its context travel in the fragment arguments set by instance. viewInitialization reads them,
 * asks the view model for the day's entries and rebuilds the cells each time those emit, fetching
 * extra serving details once, on the first cell list. The adapter calls back through
 * AddFoodListener to add, update or remove the food, and each path sets a RESULT_OK intent on the
 * host activity before going back. Rotation switches the layout between the portrait list and a
 * landscape player that fills the screen.
 */
package com.seltafen.fitness.nutrition.fragments

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.base.BasePlayerFragment
import com.seltafen.fitness.modules.nutrition.FoodDetailHeaderCell
import com.seltafen.fitness.nutrition.AddServingCell
import com.seltafen.fitness.nutrition.DocumentCell
import com.seltafen.fitness.nutrition.activities.CustomMealActivity
import com.seltafen.fitness.nutrition.adapters.FoodDetailAdapter
import com.seltafen.fitness.nutrition.vms.FoodDetailViewModel
import com.seltafen.fitness.nutrition.vms.SECTION
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.getColorFromRes
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.chat.VideoPlayerActivity
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.data.LaunchSource
import com.seltafen.fitness.utils.openDocumentChooser
import com.seltafen.fitness.utils.startBrowserWithUrl
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.components.UserFoodItemWrap
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.UserFoodItemRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreFood
import com.seltafen.repository.data.ExploreTabType
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.FoodType
import com.seltafen.repository.data.RecipeDocumentType
import com.seltafen.repository.data.hasOtherServings
import com.seltafen.repository.model.search.SearchFoodItem
import com.seltafen.repository.toberemoved.TAGS
import com.google.android.exoplayer2.ui.PlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Acts as the adapter's AddFoodListener, so the cells' add, save, remove, change and document
 * actions land in the override methods below.
 */
class FoodDetailFragment : BasePlayerFragment<FoodDetailViewModel>(), FragmentNavigation,
    FoodDetailAdapter.AddFoodListener {
    /**
     * Set to true once a video URL event arrives and never reset here. While true, the scroll
     * listener leaves the header strip alone and the top icons stay white.
     */
    private var hasMedia: Boolean = false

    /**
     * Copied from the "source" argument in viewInitialization and compared with
     * LaunchSource.EXPLORE in addFood to decide whether to save to the day and show a toast.
     */
    private var source: String = ""

    override fun getLayoutRes(): Int {
        return R.layout.fragment_food_detail
    }

    /**
     * Koin's sharedViewModel scopes the view model to the host activity, so other fragments in
     * that activity see the same cells and day-wise data.
     */
    override val viewModel: FoodDetailViewModel by sharedViewModel()

    var measuredHeight = 0

    companion object {
        /**
         * Packs every argument under the keys that viewInitialization, the save and remove paths
         * and onActivityResult read back. Index -1 and mode SECTION.MY_FOOD.ordinal are also the
         * fallbacks used when those keys are absent.
         */
        fun instance(
            food: Food,
            selectedDate: String,
            category: String,
            isUpdate: Boolean = false,
            saveDayWise: Boolean = false,
            index: Int = -1,
            mode: Int,
            source: String = "",
            isMealPlan: Boolean = false
        ): FoodDetailFragment {
            val foodDetailFragment = FoodDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable("key_food_item", food)
            bundle.putString("key_selected_date", selectedDate)
            bundle.putString("key_selected_category", category)
            bundle.putBoolean("key_is_update", isUpdate)
            bundle.putBoolean("key_save_daywise", saveDayWise)
            bundle.putInt("key_day_wise_index", index)
            bundle.putInt("key_mode", mode)
            bundle.putBoolean("key_is_meal_plan", isMealPlan)
            bundle.putString("source", source)
            foodDetailFragment.arguments = bundle
            return foodDetailFragment
        }
    }

    /**
     * Everything that depends on the food runs only when arguments exist. The back button colour,
     * the player views and the video observer are set up in every case.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        arguments?.let { args ->
            val adapter =
                FoodDetailAdapter(this, viewLifecycleOwner)
            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager =
                LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
            // Caps the recycled views kept for view type 1 at two.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).recycledViewPool.setMaxRecycledViews(1, 2)
            // The spinner stays on until the first cell list decides that no detail fetch is
            // needed, or until libraryFoodLD emits.
            showLoading(true)
            val foodItem = args.getParcelable<Food>("key_food_item")
            val selectedDate = args.getString("key_selected_date")
            val selectedCategory = args.getString("key_selected_category")
            val isUpdate = args.getBoolean("key_is_update", false)
            val index = args.getInt("key_day_wise_index", -1)
            val mode = args.getInt("key_mode", SECTION.MY_FOOD.ordinal)
            val isMealPlan = args.getBoolean("key_is_meal_plan", false)

            var cellList : List<Cell>? = null
            val source = args.getString("source")
            this@FoodDetailFragment.source = source ?: ""
            var detailsFetched = false
            // The edit icon is shown only when the screen is not updating an existing entry and
            // the food is a manual UserFoodItemWrap, which is the case the ivEdit handler below
            // can open.
            Visibility(
                !isUpdate && foodItem is UserFoodItemWrap && foodItem.getType() == FoodType.MANUAL.value,
                requireView().findViewById<AppCompatImageView>(R.id.ivEdit)
            )
            // Without both a date and a category, this path never calls makeCells, so the list
            // stays empty unless cellLD is filled elsewhere.
            if (selectedDate != null && selectedCategory != null) {
                // Each emission of the day's data rebuilds the whole cell list from the same food,
                // update flag, index and meal-plan flag.
                viewModel.dayWise(selectedDate, selectedCategory, isUpdate).observe(viewLifecycleOwner, Observer {
                    viewModel.makeCells(foodItem, isUpdate, index, isMealPlan)
                })
            }

            viewModel.recipesMediator.observe(this, Observer { resourceItem ->
            })

            viewModel.vimeoMediator.observe(viewLifecycleOwner, Observer { resourceItem ->
            })

            // Every new cell list replaces the adapter's items and scrolls back to the top.
            viewModel.cellLD.observe(viewLifecycleOwner, Observer { arrayList ->
                cellList = arrayList
                adapter.update(arrayList)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
                // The flag limits the detail fetch to the first cell list. Later lists, including
                // ones rebuilt after the fetch, do not trigger another request.
                if (!detailsFetched) {
                    detailsFetched = true
                    if (foodItem.hasOtherServings()) {
                        var fetchDetails = false
                        var id = ""
                        var fdcId = ""
                        var isRecipe = false
                        // Each food type sets its own id, fdcId and recipe flag. Any other Food
                        // type leaves fetchDetails false, so the spinner is simply hidden.
                        when (foodItem) {
                            is SearchFoodItem -> {
                                id = foodItem.id()
                                fdcId = foodItem.fdcId()
                                fetchDetails = true
                                // A search result counts as a recipe only when the screen was
                                // opened in the BROWSE_RECIPE or TRAINER_FOOD mode.
                                isRecipe =
                                    mode == SECTION.BROWSE_RECIPE.ordinal || mode == SECTION.TRAINER_FOOD.ordinal
                            }
                            is FoodRecipeWrap -> {
                                id = foodItem.id
                                fdcId = foodItem.fdcId()
                                // A recipe wrap is fetched only when it carries a non-empty fdcId.
                                fetchDetails = fdcId.isNotEmpty()
                                isRecipe = true
                            }
                            is UserFoodItemWrap -> {
                                id = foodItem.id
                                fdcId = foodItem.fdcId()
                                // A null trainer flag counts as not a recipe. The fetch runs for
                                // items with an fdcId or of the RECIPE type.
                                isRecipe = foodItem.foodItem.isTrainerFoodItem ?: false
                                fetchDetails =
                                    fdcId.isNotEmpty() || foodItem.getType() == FoodType.RECIPE.value
                            }
                            is ExploreFood -> {
                                id = foodItem.id()
                                fdcId = foodItem.fdcId()
                                fetchDetails = true
                                isRecipe = true
                            }
                        }
                        if (fetchDetails) {
                            viewModel.fetchFoodDetail(id, foodItem?.getType() ?: "", fdcId, isRecipe)
                        } else {
                            showLoading(false)
                        }
                    } else {
                        showLoading(false)
                    }
                }
            })

            viewModel.cellUpdateLD.observe(viewLifecycleOwner, Observer {
                // RecyclerView throws if it is notified while computing layout, so an update that
                // arrives then is dropped. The changed cell is found by identity in the adapter's
                // items.
                if (!requireView().findViewById<RecyclerView>(R.id.recyclerView).isComputingLayout) {
                    adapter.notifyItemChanged(adapter.items.indexOf(it))
                }
            })

            viewModel.libraryFoodLD.observe(viewLifecycleOwner, Observer {
                showLoading(false)
            })

            Visibility(foodItem is UserFoodItemWrap && foodItem.getType() == FoodType.MANUAL.value)

            // Resuming clears isPaused, then calls playerState and playbackUI in that order, so
            // playbackUI hides the play overlay.
            requireView().findViewById<AppCompatImageView>(R.id.playPause).setOnClickListener {
                isPaused = false
                playerState()
                playbackUI()
            }

            requireView().findViewById<ConstraintLayout>(R.id.layoutPlayer).setOnClickListener {
                // A tap on the player pauses only when a player exists and is not already paused.
                // The play button then becomes the way to resume.
                if ((playerHelper != null || ytPlayer != null) && !isPaused) {
                    isPaused = true
                    playerState()
                    playbackUI()
                }
            }
            requireView().findViewById<View>(R.id.ytMockView).setOnClickListener {
                if ((playerHelper != null || ytPlayer != null) && !isPaused) {
                    isPaused = true
                    playerState()
                    playbackUI()
                }
            }

            // Opens the edit screen with the wrap read from the repository cache by its remote
            // path. Request code 1289 is matched in onActivityResult, which rebuilds the cells
            // from the edited item.
            requireView().findViewById<AppCompatImageView>(R.id.ivEdit).setOnClickListener {
                val food = foodItem as? UserFoodItemWrap

                food?.let {
                    val intent = Intent(activity, CustomMealActivity::class.java)

                    val bundle = Bundle()
                    bundle.putParcelable(
                        "user_meal_wrap",
                        UserFoodItemRepository.getCachedData(food.getRemotePath())
                    )
                    bundle.putBoolean("is_edit_mode", true)
                    intent.putExtras(bundle)
                    startActivityForResult(intent, 1289)
                    activity?.overridePendingTransition(
                        R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left
                    )
                }
            }

            requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
                activity?.onBackPressed()
            }

            // Hands the current URL, play state and position to the full-screen player. Nothing
            // happens when url is empty. Request code 57005 brings the position back in
            // onActivityResult.
            requireView().findViewById<AppCompatImageView>(R.id.btnFullscreen).setOnClickListener {
                val intent = Intent(activity, VideoPlayerActivity::class.java)
                if (url.isNotEmpty()) {
                    intent.putExtra("video_url", url)
                    intent.putExtra("key_default_play", !isPaused)
                    intent.putExtra("key_loop_playback", true)
                    intent.putExtra("key_playback_position", getCurrentPlaybackPosition())

                    startActivityForResult(intent, 57005)
                }
            }

            requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
                // Only forces portrait. The layout change itself happens in
                // onConfigurationChanged, where ivClose is also hidden again.
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Once media is present, the player area sits at the top, so the header strip
                    // logic is skipped entirely.
                    if (hasMedia)
                        return

                    val layoutManager =
                        recyclerView.layoutManager as LinearLayoutManager

                    // Past the second row, the strip shows the first FoodDetailHeaderCell's header
                    // on a white bar. If the items are null or contain no header cell, the chain
                    // yields null and the run block hides the strip instead.
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() >1) {
                        adapter.items?.let {
                            it.filterIsInstance<FoodDetailHeaderCell>().getOrNull(0)?.let {
                                requireView().findViewById<AppCompatTextView>(R.id.actionBarStrip).text =
                                    it.header
                                Visibility(true, requireView().findViewById<AppCompatTextView>(R.id.actionBarStrip))
                                requireView().findViewById<ConstraintLayout>(R.id.cv_header).setBackgroundColor(
                                    resources.getColor(R.color.white)
                                )
                            }
                        } ?: run {
                            Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.actionBarStrip))
                            requireView().findViewById<ConstraintLayout>(R.id.cv_header).setBackgroundColor(
                                resources.getColor(R.color.transparent)
                            )
                        }
                    }
                    else{
                        Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.actionBarStrip))
                        requireView().findViewById<ConstraintLayout>(R.id.cv_header).setBackgroundColor(
                            resources.getColor(R.color.transparent)
                        )
                    }

                }
            })

            setupBookmarkView(foodItem)
        }
        // Icons start black. The video observer switches them to white once media arrives.
        backButton(true)
        // Passes the progress bar, both player views, the media image, the background and the
        // error text to the base class's setupViews.
        setupViews(
            requireView().findViewById<ProgressBar>(R.id.progressBar),
            requireView().findViewById<PlayerView>(R.id.pvVideoPlayer),
            requireView().findViewById<YouTubePlayerView>(R.id.ytPlayerView),
            requireView().findViewById(R.id.mediaIv),
            requireView().findViewById(R.id.backgroundView),
            requireView().findViewById(R.id.tvVideoError)
        )
        checkViewModelObserver()
    }

    private fun checkViewModelObserver() {
        // Each video URL event marks the screen as having media, whitens the icons, shows the
        // player container and loads the video.
        viewModel.mVideoUrlLive.observe(viewLifecycleOwner, EventObserver {
            hasMedia = true
            backButton(!hasMedia)
            Visibility(true, requireView().findViewById<ConstraintLayout>(R.id.layoutPlayer))
            setUpVideo(it)
        })
    }

    private fun setupBookmarkView(foodItem: Food?) {
        // Bookmarking is set up only when the user has nutrition bookmarks enabled and explore is
        // not locked, and never for manual foods. Otherwise the tag stays unset, so
        // onConfigurationChanged keeps the icon hidden in portrait.
        if (UserRepository.getCurrentUser()
                ?.isExploreBookmarkEnabled(ExploreTabType.NUTRITION.value) == true && UserRepository.getCurrentUser()?.isExploreLocked() == false
        ) {
            if (foodItem?.getType() != FoodType.MANUAL.value) {
                Visibility(
                    foodItem?.getType() == FoodType.RECIPE.value,
                    requireView().findViewById<AppCompatImageView>(R.id.ivBookmark)
                )

                // The tag records whether the bookmark should be visible, so that portrait mode
                // can restore it after landscape hid it.
                requireView().findViewById<AppCompatImageView>(R.id.ivBookmark).tag =
                    (foodItem?.getType() == FoodType.RECIPE.value)
                viewModel.mFavoriteLive.observe(viewLifecycleOwner, EventObserver {
                    onFavoriteUpdated()
                })

                // Favorites from the repository go to the view model, which answers through
                // mFavoriteLive and so triggers onFavoriteUpdated.
                AppInfoRepository.observeFavoritesInfo().observe(viewLifecycleOwner) {
                    viewModel.onFavoritesObserved(it)
                }
            }
        }
    }

    /**
     * Picks the icon from viewModel.isRecipeFavorite and re-attaches the toggle click listener on
     * each update.
     */
    private fun onFavoriteUpdated() {
        requireView().findViewById<AppCompatImageView>(R.id.ivBookmark)
            .setImageDrawable(if (viewModel.isRecipeFavorite()) ContextCompat.getDrawable(
                requireContext(), R.drawable.ic_explore_bookmarked_dark
            ) else ContextCompat.getDrawable(
                requireContext(), R.drawable.ic_fav_bookmark
            ))
        requireView().findViewById<AppCompatImageView>(R.id.ivBookmark).setSafeOnClickListener {
            viewModel.toggleBookmark()
        }
    }

    /**
     * Black icons on a transparent background suit the plain list. White icons with a rounded back
     * background stay readable over video.
     */
    private fun backButton(isBlack: Boolean) {
        if (!isBlack){
            requireView().findViewById<AppCompatImageView>(R.id.ivBack).setColorFilter(requireContext().getColorFromRes(R.color.white))
            requireView().findViewById<AppCompatImageView>(R.id.ivEdit).setColorFilter(requireContext().getColorFromRes(R.color.white))
            requireView().findViewById<AppCompatImageView>(R.id.ivBookmark).setColorFilter(requireContext().getColorFromRes(R.color.white))
            requireView().findViewById<AppCompatImageView>(R.id.ivBack).setBackgroundResource(R.drawable.rounded_bg_back_button)
        }
        else{
            requireView().findViewById<AppCompatImageView>(R.id.ivBack).setColorFilter(requireContext().getColorFromRes(R.color.black))
            requireView().findViewById<AppCompatImageView>(R.id.ivEdit).setColorFilter(requireContext().getColorFromRes(R.color.black))
            requireView().findViewById<AppCompatImageView>(R.id.ivBookmark).setColorFilter(requireContext().getColorFromRes(R.color.black))
            requireView().findViewById<AppCompatImageView>(R.id.ivBack).setBackgroundResource(R.drawable.transparent_background)
        }
    }

    /**
     * Returns false, after a toast, only when the quantity is exactly 0.0, and callers then stop.
     * Otherwise the view model's updated food is returned to the activity together with the
     * category, which onCellChange may have changed.
     */
    private fun saveFoodServing(addServingCell: AddServingCell, addAndSaveToDayWise: Boolean = false): Boolean {
        if (addServingCell.quantity == 0.0) {
            val message = getString(R.string.invalid_serving)
            showToast(message)
            return false
        }
        val selectedCategory = arguments?.getString("key_selected_category")
        val food = addServingCell.food
        val mode = arguments?.getInt("key_mode", SECTION.MY_FOOD.ordinal)
        // For a UserFoodItemWrap with consumedServingSize 300 and consumedQty 3, the next step
        // leaves 100. A qty of 0 divides by 1 and leaves the size as it is.
        val data = viewModel.updateFoodServing(food, mode)
        // A saved user food holds all units' size (saveServing). It is handed on as the user-food
        // repository reads it back, one unit's size, so the day does not count the units twice.
        (data as? UserFoodItemWrap)?.foodItem?.apply { consumedServingSize /= if (consumedQty == 0.0) 1.0 else consumedQty }

        // Explore foods are also added to the day and saved here, because addFood passes true for
        // them.
        if(addAndSaveToDayWise && data != null) {
            viewModel.addFoodAndSave(data)
        }

        activity?.apply {
            val intent = Intent()
            intent.putExtra("key_selected_category", selectedCategory)
            intent.putExtra("key_food_item", data as Parcelable?)
            setResult(Activity.RESULT_OK, intent)
        }
        return true
    }

    /**
     * Uses the same zero-quantity guard as saveFoodServing. It replaces the entry at the stored
     * day-wise index, which falls back to -1 when the argument is missing.
     */
    private fun updateDayWise(addServingCell: AddServingCell): Boolean {
        if (addServingCell.quantity == 0.0) {
            val message = getString(R.string.invalid_serving)
            showToast(message)
            return false
        }
        val food = addServingCell.food
        viewModel.updateDayWise(food, arguments?.getInt("key_day_wise_index", -1) ?: -1)
        activity?.apply {
            val intent = Intent()
            intent.putExtra("key_food_item", food as Parcelable?)
            setResult(Activity.RESULT_OK, intent)
        }
        return true
    }

    override fun addFood(cell: Cell) {
        if (cell is AddServingCell) {
            // The second argument is true for any ExploreFood, and for a SearchFoodItem only when
            // the screen was launched from explore.
            if (!saveFoodServing(cell,  (cell.food is ExploreFood) || ((source == LaunchSource.EXPLORE.value) && cell.food is SearchFoodItem ))) {
                return
            }

            // The confirmation toast covers every food launched from explore, not only those saved
            // to the day above. The category is turned into a label through the meal-category tag
            // wrap.
            if((cell.food is ExploreFood) || (source == LaunchSource.EXPLORE.value)) {
                Toast.makeText(requireActivity(),
                    getString(R.string.foodAddedToScheduleSuccesMessage, cell.food.getName(), TagsRepository.getTagWrap(TAGS.MEAL_CATEGORIES.value)?.valueOf(cell.category)), Toast.LENGTH_SHORT).show()
            }
            KeyboardUtil.hideKeyboard(activity as Activity?)
            activity?.onBackPressed()
        }
    }

    override fun saveFood(cell: Cell) {
        if (cell is AddServingCell) {
            // Saving the day runs only after the day-wise entry has been replaced successfully.
            if (!updateDayWise(cell)) {
                return
            }
            viewModel.saveDayWise()
            activity?.onBackPressed()
        }
    }

    /**
     * The entry at the stored index is removed only when the food argument exists, and the day is
     * persisted only when key_save_daywise is true. The removal result is still sent and the
     * screen still goes back in every case.
     */
    override fun removeFood(cell: Cell) {
        if (cell is AddServingCell) {
            val foodItem = arguments?.getParcelable<Food>("key_food_item")
            val index = arguments?.getInt("key_day_wise_index", -1) ?: -1
            foodItem?.let {
                viewModel.removeFood(index)
                if (arguments?.getBoolean("key_save_daywise") == true) {
                    viewModel.saveDayWise()
                }
            }
            activity?.apply {
                val intent = Intent()
                intent.putExtra("key_selected_category", cell.category)
                intent.putExtra("key_food_item", foodItem as Parcelable?)
                intent.putExtra("key_food_removed", true)
                setResult(Activity.RESULT_OK, intent)
            }

            activity?.onBackPressed()
        }
    }

    /**
     * Writes the new category back into the arguments so that saveFoodServing reads it later. Any
     * cell other than an AddServingCell makes the cast throw.
     */
    override fun onCellChange(cell: Cell) {
        arguments?.let { it.putString("key_selected_category", (cell as AddServingCell).category) }
        (cell as AddServingCell).let { viewModel.onServingCellChange(it) }
    }

    override fun onFoodDocumentClick(cell: Cell) {
        if (cell !is DocumentCell)
            return
        // A qualified URL of type LINK opens in the browser. Any other qualified URL goes to the
        // document chooser.
        if (cell.hasQualifiedUrl) {
            val path = cell.documentPath
            if (cell.documentType == RecipeDocumentType.LINK.value) {
                activity?.let { it.startBrowserWithUrl(path) }
            } else {
                activity?.let { it.openDocumentChooser(path) }
            }
        } else {
            // Relative document paths are served from the file CDN
            val path =
                "https://cdn-files.example/" + cell.documentPath
            requireActivity().openDocumentChooser(path)
        }
    }

    /**
     * The fullscreen button is set only for non-YouTube playback, and shows only when playback
     * starts in portrait.
     */
    override fun onPlaybackStarted(isYoutube: Boolean) {
        super.onPlaybackStarted(isYoutube)
        val orientation = resources.configuration.orientation
        playbackUI()
        if (!isYoutube)
            Visibility(
                orientation == Configuration.ORIENTATION_PORTRAIT,
                requireView().findViewById<AppCompatImageView>(R.id.btnFullscreen)
            )

    }

    /**
     * The play overlay is shown, with its play icon, only while paused, and is hidden while
     * playing.
     */
    private fun playbackUI() {
        Visibility(isPaused, requireView().findViewById<AppCompatImageView>(R.id.playPause))
        if (isPaused) {
            requireView().findViewById<AppCompatImageView>(R.id.playPause)
                .setImageResource(R.drawable.ic_play_circular_black_white)
        }
    }

    /**
     * Brings the play overlay in line with isPaused after the base class's onPause.
     */
    override fun onPause() {
        super.onPause()
        playbackUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After an edit, a UserFoodItemWrap is reloaded from the cache and stored back into the
        // arguments, so later reads such as removeFood see the edited item before the cells are
        // rebuilt.
        if (requestCode == 1289 && resultCode == Activity.RESULT_OK) {
            val args = arguments
            args?.let {
                var foodItem = it.getParcelable<Food>("key_food_item")

                if (foodItem is UserFoodItemWrap) {
                    foodItem = UserFoodItemRepository.getCachedData(foodItem.getRemotePath())
                    args.putParcelable("key_food_item", foodItem as Parcelable?)
                }

                val isUpdate = it.getBoolean("key_is_update", false)
                val index = it.getInt("key_day_wise_index", -1)
                val mealPlan = it.getBoolean("key_is_meal_plan", false)

                viewModel.makeCells(foodItem, isUpdate, index, mealPlan)
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 57005 && data != null && data.hasExtra(
                "key_playback_position"
            )
        ) {
            // The returned position is divided by 1000 before seeking, so 65000 becomes 65. A
            // missing play-state extra reads as false, which leaves the video paused.
            val playbackPosition = data.getLongExtra("key_playback_position", 0L)
            isPaused = !data.getBooleanExtra("key_playback_state", false)
            seekTo(playbackPosition / 1000)
            playerState()
        }
    }

    /**
     * The orientation is read from the current resources rather than from newConfig.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val orientation = resources.configuration.orientation

        // Portrait brings back the list, back and fullscreen buttons, hides the close button and
        // restores the bookmark from its tag.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Visibility(
                true,
                requireView().findViewById<RecyclerView>(R.id.recyclerView),
                requireView().findViewById<AppCompatImageView>(R.id.ivBack),
                requireView().findViewById<AppCompatImageView>(R.id.btnFullscreen)
            )
            Visibility(false, requireView().findViewById<AppCompatImageView>(R.id.ivClose))
            Visibility(
                (requireView().findViewById<AppCompatImageView>(R.id.ivBookmark).tag as? Boolean) == true,
                requireView().findViewById<AppCompatImageView>(R.id.ivBookmark)
            )

            (requireView().findViewById<ConstraintLayout>(R.id.layoutPlayer).layoutParams as ConstraintLayout.LayoutParams).apply {
                // The player wraps its content, and the background keeps a 1:1 ratio.
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                requireView().findViewById<ConstraintLayout>(R.id.layoutPlayer).layoutParams =
                    this
            }
            (requireView().findViewById<View>(R.id.backgroundView).layoutParams as ConstraintLayout.LayoutParams).apply {
                dimensionRatio = "1:1"
            }

        } else {
            // Landscape hides everything but the player and the close button, which forces
            // portrait again.
            Visibility(
                false,
                requireView().findViewById<RecyclerView>(R.id.recyclerView),
                requireView().findViewById<AppCompatImageView>(R.id.ivBack),
                requireView().findViewById<AppCompatImageView>(R.id.ivBookmark),
                requireView().findViewById<AppCompatImageView>(R.id.btnFullscreen)
            )
            Visibility(true, requireView().findViewById<AppCompatImageView>(R.id.ivClose))

            (requireView().findViewById<ConstraintLayout>(R.id.layoutPlayer).layoutParams as ConstraintLayout.LayoutParams).apply {
                height = ViewGroup.LayoutParams.MATCH_PARENT
                width = ViewGroup.LayoutParams.MATCH_PARENT
                requireView().findViewById<ConstraintLayout>(R.id.layoutPlayer).layoutParams =
                    this
            }
            (requireView().findViewById<View>(R.id.backgroundView).layoutParams as ConstraintLayout.LayoutParams).apply {
                // Clearing the ratio lets the background fill the player instead of staying
                // square.
                dimensionRatio = null
            }
        }
    }
}
