/*
 * Drives the home progress screen, which shows check-in status, comparison photos, measurements
 * and exercise progress. viewInitialization styles the cards, builds three horizontal lists with
 * their adapters and wires the click handlers. After that, the overridden model callbacks fill the
 * adapters and switch views on or off. Every navigation pushes a fragment into R.id.fl_content of
 * the hosting BaseActivity. A check-in tap stores targetTag and then starts CameraActivity with
 * request code 100. onActivityResult later reads that stored tag, so the tag must be set before
 * the camera result comes back.
 */
package com.seltafen.fitness.ui.progress.progression

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.checkin.models.CheckInHeaderModel
import com.seltafen.fitness.modules.checkin.utils.CheckInState
import com.seltafen.fitness.modules.progress.adapter.HomeProgressComparisonImageAdapter
import com.seltafen.fitness.modules.progress.adapter.MeasurementProgressionAdapter
import com.seltafen.fitness.modules.progress.cell.HomeProgressionEmptyImageCell
import com.seltafen.fitness.modules.progress.cell.HomeProgressionImageCell
import com.seltafen.fitness.modules.progress.cell.HomeProgressionSingleImageCell
import com.seltafen.fitness.modules.progress.cell.ProgressionEmptyCell
import com.seltafen.fitness.modules.progress.cell.ProgressionExerciseCell
import com.seltafen.fitness.modules.progress.cell.ProgressionMeasurementCell
import com.seltafen.fitness.modules.progress.model.CameraResponse
import com.seltafen.fitness.modules.progress.view.AbstractHomeProgressionFragment
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R as UiR
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.view.AddCheckInFragment
import com.seltafen.fitness.ui.checkin.view.AddMeasurementFragment
import com.seltafen.fitness.ui.checkin.view.CheckInDetailFragment
import com.seltafen.fitness.ui.checkin.view.CheckInShareFragment
import com.seltafen.fitness.ui.checkin.view.ComparisonFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.ui.progress.adapter.ExerciseProgressionAdapter
import com.seltafen.fitness.ui.progress.camera.CameraActivity
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.seltafen.fitness.ui.userprofile.trackmeasurements.MeasurementTargetFragment
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PlanState
import kotlinx.android.synthetic.main.fragment_home_progress.*
import java.util.EnumMap

/**
 * Gets its data from the abstract base through the on…Value callbacks and reads extra state
 * through the base's viewModel.
 */
class HomeProgressionFragment : AbstractHomeProgressionFragment(), FragmentNavigation {

    /**
     * Stays null until setupComparisonRecyclerView runs, and every callback reaches it through a
     * safe call, so an update that arrives earlier is skipped.
     */
    var mComparisonImageAdapter: HomeProgressComparisonImageAdapter? = null
    /**
     * Created in setupMeasurementRecyclerView, with the same null-until-setup rule as the
     * comparison adapter.
     */
    var mMeasurementAdapter: MeasurementProgressionAdapter? = null
    /**
     * Created in setupExProgressionRecyclerView and filled only with the capped list built in
     * onExerciseProgressionValue.
     */
    var mExerciseAdapter: ExerciseProgressionAdapter? = null
    /**
     * Written when a clickable check-in card is tapped and read when the camera result arrives. It
     * stays empty if no such tap has happened.
     */
    private var targetTag = ""

    /**
     * super runs first, then the bottom navigation is updated. The safe casts turn the navigation
     * calls into no-ops when the host is not HomeActivity. setupView runs before setupListener, so
     * the lists and adapters exist before any click can reach them.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (activity as? HomeActivity)?.changeBottomNavigationAppearance(R.id.launcher_progress)
        (activity as? HomeActivity)?.showBottomNavigation()
        setupView()
        setupListener()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 100, which the check-in card's camera launch
        // uses, is handled. Cancelled results and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            // This is null when the intent, the "data" bundle or the parcelable is missing, and
            // AddCheckInFragment then receives null.
            val cameraResponse =
                data?.getBundleExtra("data")?.getParcelable<CameraResponse>("cameraResponse")
            val fileUriList = EnumMap<ProgressImageType, String?>(ProgressImageType::class.java)
            fileUriList[ProgressImageType.FRONT] = cameraResponse?.frontFilePath
            fileUriList[ProgressImageType.SIDE] = cameraResponse?.sideFilePath
            fileUriList[ProgressImageType.BACK] = cameraResponse?.backFilePath
            // isAddFragment is true only on API 26 (O) and below. The targetTag stored at tap time
            // travels with the camera response.
            startFragment(
                activity as BaseActivity<*>,
                R.id.fl_content,
                AddCheckInFragment.newInstance(targetTag, cameraResponse),
                isAddFragment = Build.VERSION.SDK_INT <= Build.VERSION_CODES.O
            )
        }
    }

    private fun setupView() {
        tvHeaderText.text =
            activity?.keyToString(
                "progressTitle",
                UiR.string.user_progress_title
            )
        //Add shadow color around cards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // All six cards get the same elevation and shadow colour. The per-colour outline
            // shadow setters exist only from API 28, so on older versions this block sets neither
            // elevation nor colour.
            cv_exercise.cardElevation = resources.getDimension(R.dimen.margin_6)
            cv_exercise.outlineAmbientShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_exercise.outlineSpotShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_measurement_add.cardElevation = resources.getDimension(R.dimen.margin_6)
            cv_measurement_add.outlineAmbientShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_measurement_add.outlineSpotShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_measurement_target.cardElevation = resources.getDimension(R.dimen.margin_6)
            cv_measurement_target.outlineAmbientShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_measurement_target.outlineSpotShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_share_progress.cardElevation = resources.getDimension(R.dimen.margin_6)
            cv_share_progress.outlineAmbientShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_share_progress.outlineSpotShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_image_comparison.cardElevation = resources.getDimension(R.dimen.margin_6)
            cv_image_comparison.outlineAmbientShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_image_comparison.outlineSpotShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_check_in.cardElevation = resources.getDimension(R.dimen.margin_6)
            cv_check_in.outlineAmbientShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
            cv_check_in.outlineSpotShadowColor =
                ContextCompat.getColor(requireActivity(), R.color.black_shadow)
        }
        // The three lists are built here, before any model callback can call setData on their
        // adapters.
        setupComparisonRecyclerView()
        setupMeasurementRecyclerView()
        setupExProgressionRecyclerView()

        // Visibility is called with false for the toolbar, the same flag style used throughout
        // this class.
        Visibility(false, toolbar)
    }

    private fun setupComparisonRecyclerView() {
        rv_progress.apply {
            // The horizontal LinearLayoutManager is what openImageShare later casts back to in
            // order to find visible positions.
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            mComparisonImageAdapter =
                HomeProgressComparisonImageAdapter(object :
                    HomeProgressComparisonImageAdapter.ComparisonInteractionListener {
                    // A tap on a comparison item goes through the same photo check as the share
                    // card, using the tapped adapter position.
                    override fun onClicked(position: Int) {
                        verifyAndShareComparisonImage(position)
                    }
                })
            adapter = mComparisonImageAdapter
        }
    }

    private fun setupMeasurementRecyclerView() {
        // The value is true only for an Activated or InGrace plan. A null current user gives
        // false, since null never equals either state.
        val isGrace =
            UserRepository.currentUser?.planState() == PlanState.Activated ||
                    UserRepository.currentUser?.planState() == PlanState.InGrace

        // The same flag controls the standalone add card and is passed into the measurement
        // adapter.
        Visibility(isGrace, cv_measurement_add)

        rv_measurements.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            mMeasurementAdapter = MeasurementProgressionAdapter(object :
                MeasurementProgressionAdapter.MeasurementInteractionListener {
                override fun onTileClicked(value: ProgressionMeasurementCell) {
                    openMeasurementDetail(value)
                }

                override fun onAddClicked(measurement: ProgressionMeasurementCell) {
                    // A tile's add action passes that measurement's firestoreKey. The separate add
                    // card calls openAddMeasurement with the default null instead.
                    openAddMeasurement(measurement.measurement.firestoreKey)
                }
            }, isGrace, true)
            adapter = mMeasurementAdapter
        }
    }

    private fun setupExProgressionRecyclerView() {
        rv_exercise.apply {
            rv_exercise.requestDisallowInterceptTouchEvent(true)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            mExerciseAdapter = ExerciseProgressionAdapter(object :
                ExerciseProgressionAdapter.ExerciseInteractionListener {
                // selectedType comes from the adapter and is passed unchanged to the detail
                // fragment.
                override fun onTileClicked(value: ProgressionExerciseCell, selectedType: String?) {
                    openExerciseDetail(value, selectedType)
                }

                override fun onBookmarkClicked(exercise: ProgressionExerciseCell) {
                    // This sends the inverse of the current bookmark flag for the exercise id and
                    // type. The listener does not touch the cell or the adapter itself.
                    AggregateRepository.updateExerciseBookmark(
                        exercise.exercise.exId,
                        exercise.exercise.type,
                        !exercise.exercise.isBookmarked
                    )
                }
            }, true)
            adapter = mExerciseAdapter
        }
    }

    private fun setupListener() {
        // Each of these handlers uses setSafeOnClickListener. The check-in card is the exception:
        // it gets a plain listener in onCheckinHeaderValue, where the current header model is in
        // scope.
        tv_check_in_action.setSafeOnClickListener {
            openCheckinList()
        }
        tv_measurement_action.setSafeOnClickListener {
            openMeasurementList()
        }
        tv_exercise_action.setSafeOnClickListener {
            openExerciseList()
        }
        cv_measurement_target.setSafeOnClickListener { openMeasurementTarget() }
        cv_measurement_add.setSafeOnClickListener { openAddMeasurement() }
        cv_share_progress.setSafeOnClickListener {
            openImageShare()
        }
        cv_image_comparison.setSafeOnClickListener {
            openComparisonFragment()
        }

    }

    /**
     * Picks which comparison item to share: the first completely visible item, then the last
     * completely visible item, then whichever partly visible item shows wider. For example, if
     * item 2 shows 120px and item 3 shows 200px, item 3 is chosen. If the list is empty, every
     * lookup returns -1, both rects stay at width 0, the tie picks -1, and
     * verifyAndShareComparisonImage finds no cell and does nothing.
     */
    private fun openImageShare() {
        val layoutManager = rv_progress.layoutManager as? LinearLayoutManager
        layoutManager?.let {
            var position = it.findFirstCompletelyVisibleItemPosition()
            if (position == -1) {
                position = it.findLastCompletelyVisibleItemPosition()
                if (position == -1) {//mid-scroll: pick the item that shows the most
                    val first = it.findFirstVisibleItemPosition()
                    val last = it.findLastVisibleItemPosition()
                    val firstRect = Rect()
                    val lastRect = Rect()
                    it.findViewByPosition(first)?.getGlobalVisibleRect(firstRect)
                    it.findViewByPosition(last)?.getGlobalVisibleRect(lastRect)
                    // Width ties go to the first item.
                    position = if (firstRect.width() >= lastRect.width()) first else last
                }
            }
            verifyAndShareComparisonImage(position)
        }
    }

    private fun verifyAndShareComparisonImage(position: Int) {
        // getOrNull turns a -1 or out-of-range position into null, and a null cell matches neither
        // type check.
        val cell = mComparisonImageAdapter?.items?.getOrNull(position)
        if (cell is HomeProgressionImageCell) {
            // A share needs both the first and the last check-in photo. If either is missing, a
            // toast is shown instead of the share screen.
            if (cell.imageModel.firstCheckInPhoto.photoData == null ||
                cell.imageModel.lastCheckInPhoto.photoData == null
            ) {
                showToast(getString(UiR.string.progression_image_compare_image_missing))

            } else
                openComparisonShareFragment(position)
        }
        // An empty-image cell always gives the missing-photo toast. Any other cell type, such as a
        // single-image cell, does nothing.
        if (cell is HomeProgressionEmptyImageCell)
            showToast(getString(UiR.string.progression_image_compare_image_missing))
    }

    private fun openComparisonShareFragment(position: Int) {
        // The position only chooses the starting item inside CheckInShareFragment. The shared data
        // comes from the view model, and nothing opens when that data is null.
        val comparisonDataForShare = viewModel.getComparisonDataForShare()
        comparisonDataForShare?.let {
            startFragment(
                activity as BaseActivity<*>,
                R.id.fl_content,
                CheckInShareFragment.newInstance(position, it)
            )
        }
    }

    private fun openExerciseDetail(
        exercise: ProgressionExerciseCell,
        selectedType: String?
    ) {
        // This opens only when the fragment is attached. The detail fragment takes the tapped cell
        // and the type chosen in the list.
        if (activity != null)
            (activity as BaseActivity<*>).addFragments(
                ExerciseProgressionDetailFragment.newInstance(exercise, selectedType),
                R.id.fl_content,
                true,
                hideCurrent = true,
                withAnimation = true
            )
    }

    private fun openMeasurementDetail(measurement: ProgressionMeasurementCell) {
        // The detail screen gets the view model's full measurement cell list plus the name of the
        // tapped measurement.
        if (activity != null)
            (activity as BaseActivity<*>).addFragments(
                MeasurementProgressionDetailFragment.newInstance(
                    viewModel.mMeasurementCellList,
                    measurement.measurement.name
                ), R.id.fl_content,
                true,
                hideCurrent = true,
                withAnimation = true
            )
    }

    private fun openComparisonFragment() {
        // The comparison screen receives the measurement cell list, not the comparison image
        // cells.
        if (activity != null)
            (activity as BaseActivity<*>).addFragments(
                ComparisonFragment.newInstance(viewModel.mMeasurementCellList),
                R.id.fl_content,
                true,
                hideCurrent = true,
                withAnimation = true
            )
    }

    /**
     * A null firestoreKey comes from the add card. A key comes from a specific measurement tile.
     */
    private fun openAddMeasurement(firestoreKey: String? = null) {
        (this.activity as BaseActivity<*>).addFragments(
            AddMeasurementFragment.newInstance(firestoreKey),
            R.id.fl_content,
            true,
            hideCurrent = true,
            withAnimation = true
        )
    }

    /**
     * Reached only from the target card, which onMeasurementTargetValue shows only when a target
     * exists.
     */
    private fun openMeasurementTarget() {
        (this.activity as BaseActivity<*>).addFragments(
            MeasurementTargetFragment.getInstance(),
            R.id.fl_content,
            true,
            hideCurrent = true,
            withAnimation = true
        )
    }

    /**
     * Opened from the check-in "see all" action, which onCheckInCountValue makes visible.
     */
    private fun openCheckinList() {
        (this.activity as BaseActivity<*>).addFragments(
            CheckInDetailFragment.newInstance(),
            R.id.fl_content,
            true,
            hideCurrent = true,
            withAnimation = true
        )
    }

    /**
     * The list screen gets the same measurement cell list that the detail and comparison screens
     * use.
     */
    private fun openMeasurementList() {
        (this.activity as BaseActivity<*>).addFragments(
            MeasurementProgressionListFragment.newInstance(viewModel.mMeasurementCellList),
            R.id.fl_content,
            true,
            hideCurrent = true,
            withAnimation = true
        )
    }

    /**
     * Opens the paged exercise list, which, unlike this screen, is not limited by the card cap.
     */
    private fun openExerciseList() {
        (this.activity as BaseActivity<*>).addFragments(
            ExerciseProgressionPagerFragment.newInstance(),
            R.id.fl_content,
            true,
            hideCurrent = true,
            withAnimation = true
        )
    }

    //region Model Changes Listeners
    override fun onCheckinHeaderValue(checkInHeaderModel: CheckInHeaderModel?) {
        // A null header hides the whole check-in card.
        if (checkInHeaderModel == null)
            cv_check_in.visibility = View.GONE
        else {
            cv_check_in.visibility = View.VISIBLE
            val title = checkInHeaderModel.checkInCard.title
            if (title.isNotEmpty()) {
                tv_check_in.visibility = View.VISIBLE
                tv_check_in.text = title
            } else tv_check_in.visibility = View.GONE
            // A subtitle appears only for NEXT_ENTRY_DUE or CURRENT_OVERDUE with non-empty text,
            // and each state hides the other state's view. Any other state leaves both views as
            // they were.
            if (checkInHeaderModel.checkInCard.status == CheckInState.NEXT_ENTRY_DUE && checkInHeaderModel.checkInCard.subTitle.isNotEmpty()) {
                tv_due_in.visibility = View.VISIBLE
                tv_overdue.visibility = View.GONE
                tv_due_in.text = checkInHeaderModel.checkInCard.subTitle
            } else if (checkInHeaderModel.checkInCard.status == CheckInState.CURRENT_OVERDUE && checkInHeaderModel.checkInCard.subTitle.isNotEmpty()) {
                tv_overdue.visibility = View.VISIBLE
                tv_due_in.visibility = View.GONE
                tv_overdue.text = checkInHeaderModel.checkInCard.subTitle
            }
            // The listener is replaced on every call and so captures the latest header model. When
            // the card is not clickable, a tap does nothing. The target tag is saved before the
            // launch, so onActivityResult can pass it on. Request code 100 must match the check
            // there.
            cv_check_in.setOnClickListener {
                if (checkInHeaderModel.checkInCard.clickable) {
                    targetTag = checkInHeaderModel.checkInCard.targetTag
                    startActivityForResult(
                        Intent(activity, CameraActivity::class.java)
                            .putExtra("gender", viewModel.getGender()), 100
                    )
                }
            }
            // When neither subtitle is showing, the header gets 10dp top and bottom margins. Only
            // this branch changes those margins. The cast requires the header's parent to be a
            // FrameLayout.
            if (tv_due_in.visibility == View.GONE && tv_overdue.visibility == View.GONE) {
                val layoutParams = cl_check_in_header.layoutParams as FrameLayout.LayoutParams
                layoutParams.setMargins(0, 10.toPx(), 0, 10.toPx())
                cl_check_in_header.layoutParams = layoutParams
            }
        }
    }


    override fun onComparisonImageValue(imageCellList: List<Cell>?) {
        // setData is called with the list when the list is non-null. The adapter gets an empty
        // list instead when the list is null, or when that call's result is null, which includes a
        // null adapter.
        if (!(imageCellList != null && mComparisonImageAdapter?.setData(imageCellList) != null)) {
            mComparisonImageAdapter?.setData(emptyList())
        }

        // A null or empty list hides the comparison strip together with the share and compare
        // cards.
        Visibility(
            !imageCellList.isNullOrEmpty(),
            rv_progress, cv_share_progress, cv_image_comparison
        )

        // The first cell can override that visibility. A single-image cell always hides both
        // action cards, and an empty-image cell shows them only when its showActions is true.
        imageCellList?.getOrNull(0)?.let {
            if (it is HomeProgressionSingleImageCell)
                Visibility(false, cv_share_progress, cv_image_comparison)
            if (it is HomeProgressionEmptyImageCell)
                Visibility(it.showActions, cv_share_progress, cv_image_comparison)
        }
    }

    override fun onMeasurementProgressionValue(measurementCellList: List<ProgressionMeasurementCell>) {
        // The "see all" link depends on the real list, so it stays hidden even though a
        // placeholder cell is shown below.
        Visibility(
            measurementCellList.isNotEmpty(),
            tv_measurement_action
        )
        mMeasurementAdapter?.let {
            val cellList = measurementCellList.toMutableList<Cell?>()
            // An empty list is replaced by one placeholder cell with a no-data message, so the
            // strip is not left blank.
            if (cellList.isEmpty()) cellList.add(
                ProgressionEmptyCell(getString(UiR.string.noMeasurementData))
            )
            it.setData(cellList)
        }
    }

    override fun onMeasurementTargetValue(target: Boolean) {
        // With a target, the target card is shown and the add card gets the short label. Without
        // one, the target card is hidden and the add card gets the longer label with 15dp left,
        // top and right margins and no bottom margin.
        if (target) {
            Visibility(true, cv_measurement_target)
            tv_measurement_add.text = getString(UiR.string.addNew)
        } else {
            Visibility(false, cv_measurement_target)
            tv_measurement_add.text = getString(UiR.string.add_measurement_entry)
            val layoutParams = cv_measurement_add.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.setMargins(requireContext().dipToPixels(15f),requireContext().dipToPixels(15f),requireContext().dipToPixels(15f),0)

        }
    }

    override fun onExerciseProgressionValue(exerciseCellList: List<ProgressionExerciseCell>) {
        exerciseCellList.size
        // The cap from the view model limits how many exercise cards this screen shows.
        val template = viewModel.getExerciseCardLimit()

        // Bookmarked exercises come first, each group in its incoming order. With a cap of 5, 2
        // bookmarked and 10 others, the result is the 2 bookmarked plus the first 3 others. With 7
        // bookmarked, all 7 are kept, because bookmarks are never cut. With no bookmarks and 8
        // items, the first 5 are shown.
        val limitList = if (exerciseCellList.any { it.exercise.isBookmarked }) {
            //bookmarked exercises first
            val bmList = exerciseCellList.filter {it.exercise.isBookmarked}.toMutableList()
            if (bmList.size < template) {
                //Adjusting small bookmarked list
                val adjustLen = template - bmList.size
                val repList = exerciseCellList.filter {!it.exercise.isBookmarked}.toMutableList()
                // If there are fewer unbookmarked items than free slots, all of them are added and
                // the list stays under the cap.
                val adjustedList = if (repList.size > adjustLen) {
                    repList.subList(0, adjustLen)
                } else repList
                val pList = bmList.toMutableList()
                pList.addAll(adjustedList)
                pList

            } else bmList
        } else {
            if (exerciseCellList.size > template)
                exerciseCellList.subList(0, template)
            else exerciseCellList
        }

        // The "see all" link is based on the capped list before the placeholder is added, so an
        // empty result hides it.
        val cellList = limitList.toMutableList<Cell?>()
        Visibility(
            cellList.isNotEmpty(),
            tv_exercise_action
        )
        mExerciseAdapter?.let {

            // The placeholder is added only inside the adapter block, so it never affects the link
            // visibility above.
            if (cellList.isEmpty()) {
                cellList.add(ProgressionEmptyCell(getString(UiR.string.noProgressionData)))
            }
            it.setData(cellList)
        }
    }

    override fun onPlanValue(isError: Boolean) {

        // The content is shown when onboarding is complete or the plan is Activated. A null user
        // fails both checks and gets the onboarding prompt.
        if (UserRepository.currentUser?.isOnboardingComplete() == true ||
            UserRepository.currentUser?.planState() == PlanState.Activated

        ) {
            Visibility(false, layout_error_onboarding)
            Visibility(true, scrollview)

        } else {
            Visibility(true, layout_error_onboarding)
            Visibility(false, scrollview)
            // The prompt's texts are filled only in the branch that shows it.
            setLayoutErrorStringConfig()

        }

        // The button's listener is set on every call, whichever layout is visible.
        layout_error_onboarding.findViewById<AppCompatButton>(R.id.complete_onboarding)
            .setSafeOnClickListener {
                openOnBoarding()
            }
    }

    private fun setLayoutErrorStringConfig() {
        // The texts are set only when the error layout exists. Each call passes a lookup key
        // together with a string resource from the UI module.
        layout_error_onboarding?.let {
            tv_title.text = activity?.keyToString(
                "completeOnboardingTitle",
                UiR.string.completeProfile
            )
            tv_subtitle.text = activity?.keyToString(
                "completeOnboardingSubtitle",
                UiR.string.progression_onboarding_placeholder_subtitle
            )
            complete_onboarding.text = activity?.keyToString(
                "completeOnboarding",
                UiR.string.completeProfile
            )
        }
    }

    override fun onCheckInCountValue(count: Int) {
        // The check-in "see all" link is shown whenever a count arrives, whatever its value.
        Visibility(true, tv_check_in_action)
    }

    //endregion

    private fun openOnBoarding() {
        val intent = Intent(activity, OnBoardingActivity::class.java)
        // The launch goes through the activity, so its result goes to the activity's
        // onActivityResult, not to this fragment's request-code-100 check.
        activity?.startActivityForResult(intent, 43981)
    }

    /**
     * The synthetic view references used throughout this class resolve against this layout.
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_home_progress
    }

    override fun statusBarColor(): Int {
        return R.color.title_view_background
    }

}
