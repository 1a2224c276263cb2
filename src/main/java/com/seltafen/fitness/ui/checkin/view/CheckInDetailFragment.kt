/*
 * Shows a user's check-in history in a list, starts the camera flow for a new check-in, and opens
 * a photo pager with a shared-element transition. Check-in cells flow from the view model through
 * handleCheckInData into cellList and the adapter. Reaching the bottom of the list asks the view
 * model for more, keyed by the last cell's date. Upload events from the event bus update each
 * photo's loading flag and refresh the matching nested image row. HomeActivity's static parent and
 * child positions are written when a photo is opened and read back by mCallback and
 * scrollToPosition, so the return animation and scroll land on the same photo.
 */
package com.seltafen.fitness.ui.checkin.view

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.core.app.SharedElementCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater
import androidx.transition.TransitionSet

import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.checkin.delegate.CheckInDetailCell
import com.seltafen.fitness.modules.checkin.delegate.CheckInHeaderCell
import com.seltafen.fitness.modules.checkin.models.CheckInDetailModel
import com.seltafen.fitness.modules.checkin.models.CheckInHeaderModel
import com.seltafen.fitness.modules.checkin.models.ProgressFragmentBundle
import com.seltafen.fitness.modules.checkin.view.AbstractCheckInDetailsFragment
import com.seltafen.fitness.modules.home.viewmodel.HomeActivityViewModel
import com.seltafen.fitness.modules.progress.model.CameraResponse
import com.seltafen.fitness.support.common.FileUploadData
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.common.UploadState
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.CheckInDetailsAdapter
import com.seltafen.fitness.ui.checkin.adapter.delegates.CheckInLoadingData
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.ui.progress.adapter.DetailCellListener
import com.seltafen.fitness.ui.progress.camera.CameraActivity
import com.seltafen.fitness.ui.views.ASImageView
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.util.AnalyticsUtils

import java.util.EnumMap

import kotlin.collections.lastOrNull
import kotlin.collections.getOrNull

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Acts as the adapter's DetailCellListener: the adapter is built with this fragment, so cell taps,
 * edits, check-in requests and image-load reports all arrive here.
 */
class CheckInDetailFragment :
    AbstractCheckInDetailsFragment(),
    View.OnClickListener,
    FragmentNavigation,
    DetailCellListener {
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Created once per fragment instance, so the same adapter is reattached when the view is
     * recreated from the back stack.
     */
    private var checkInAdapter = CheckInDetailsAdapter(this)
    /**
     * Set from the arguments in onCreate and cleared after first use, so the camera opens at most
     * once per fragment instance.
     */
    private var shouldOpenCamera = false
    /**
     * Tag handed to AddCheckInFragment when the camera returns; it comes from the arguments or
     * from the header cell the user tapped.
     */
    private var targetTag: String = ""
    /**
     * Last list delivered by the view model, kept so handleLoading can find a photo's row index
     * from a background dispatcher.
     */
    private var cellList: List<Cell> = mutableListOf()
    private val homeViewModel by sharedViewModel<HomeActivityViewModel>()
    /**
     * On return from the pager, maps the first shared-element name to the image view now at the
     * stored parent and child positions, so the animation targets the photo the user ended on. If
     * either holder is not laid out, the mapping is left unchanged.
     */
    private val mCallback = object : SharedElementCallback() {
        override fun onMapSharedElements(
            names: MutableList<String>,
            sharedElements: MutableMap<String, View>
        ) {
            // Each outer row holds a nested RecyclerView of images, so two lookups are needed: the
            // row, then the photo inside it.
            val holder =
                requireView().findViewById<RecyclerView>(R.id.rv_check_in)
                    .findViewHolderForLayoutPosition(HomeActivity.currentParentPosition)
            holder?.itemView?.findViewById<RecyclerView>(com.dgates.app.R.id.rv_images)
                ?.findViewHolderForAdapterPosition(HomeActivity.currentChildPosition)?.itemView?.findViewById<ImageView>(
                    com.dgates.app.R.id.iv_progress
                )?.let {
                    sharedElements[names[0]] = it
                }
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_checkin_details

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the view is built so checkNavigationToCameraScreen sees the flag.
        getBundleArguments()
        // Subscribed for the fragment's whole lifetime, not the view's; handleLoading looks the
        // view up null-safely for events that arrive with no view.
        FitnessEventBus.subscribe(this)
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (activity as? HomeActivity)?.hideBottomNavigation()
        setupView()
        setupListeners()
        setupViewModelObserver()
        // Runs last, after the list and observers are set up.
        checkNavigationToCameraScreen()
    }

    private fun setupListeners() {
        requireView().findViewById<AppCompatButton>(R.id.complete_onboarding).setOnClickListener {
            openOnBoarding()
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setSafeOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun setupView() {
        setTabHeadingAsPerFireBase()
        // Branch order matters: an Activated plan wins, so a user who skipped onboarding but has
        // an active plan still sees the list.
        val shouldShowSkippedOnboarding = when {
            UserRepository.getCurrentUser()?.planState() == PlanState.Activated -> false
            UserRepository.getCurrentUser()?.user?.onboarding_skipped == true -> true
            UserRepository.getCurrentUser()?.planState() == PlanState.ShouldPurchase -> true
            else -> false
        }
        // The skipped-onboarding group and the list are shown exclusively of each other.
        Visibility(shouldShowSkippedOnboarding, requireView().findViewById<Group>(R.id.skippedOnboardingGroup))
        Visibility(shouldShowSkippedOnboarding.not(), requireView().findViewById<RecyclerView>(R.id.rv_check_in))
        // A null user counts as not onboarded, so the button shows unless onboarding is complete
        // or the plan is Activated.
        val shouldShowCompleteOnBoardingButton =
            UserRepository.getCurrentUser()?.isOnboardingComplete() != true && UserRepository.getCurrentUser()
                ?.planState() != PlanState.Activated
        Visibility(
            shouldShowCompleteOnBoardingButton,
            requireView().findViewById<AppCompatButton>(R.id.complete_onboarding)
        )
        // Text comes from keyToString with the resource as fallback; it is null while no activity
        // is attached.
        requireView().findViewById<AppCompatButton>(R.id.complete_onboarding).text = activity?.let {
            keyToString(
                it,
                "completeOnboarding",
                com.seltafen.fitness.ui.R.string.completeProfile
            )
        }
        // Used when the pager replaces this fragment; onDestroyView clears it again.
        exitTransition = TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.progress_listing_exit_transition)
            .also { it.duration = 200 }
        setExitSharedElementCallback(mCallback)
        setupListeners()
        setAdapter()
        scrollToPosition()
        AnalyticsUtils.logEvent("screen_view", hashMapOf("screen_name" to "checkIn"))
        homeViewModel.setSelectedCheckinTabIndex(0)
    }

    private fun setTabHeadingAsPerFireBase() {
        // Falls back to the plain resource string when there is no context.
        requireView().findViewById<AppCompatTextView>(R.id.tv_header_title).text =
            context?.let { keyToString(it, "checkInTab", R.string.checkinTitle) } ?: getString(R.string.checkinTitle)
    }

    private fun setupViewModelObserver() {
        // Every successful user refresh reloads the check-in data from the start, without a date.
        UserRepository.getCurrent().observe(viewLifecycleOwner, {
            if (it.isSuccessful()) {
                viewModel.getCheckInLimitData()
            }
        })
        viewModel.getCheckInLiveData().observe(viewLifecycleOwner, { it ->
            handleCheckInData(it)
        })
        viewModel.planLiveData.observe(viewLifecycleOwner, {
        })
    }

    /**
     * Locks on the fragment; cellList is replaced as a whole rather than mutated, so handleLoading
     * iterates whichever list it last read.
     */
    @Synchronized
    private fun handleCheckInData(it: List<Cell>) {
        this.cellList = it
        checkInAdapter.setData(it)
    }

    private fun checkNavigationToCameraScreen() {
        if (shouldOpenCamera) {
            // Cleared before launching, so a later viewInitialization, such as after returning
            // from the back stack, does not reopen the camera.
            shouldOpenCamera = false
            openCameraActivity()
        }
    }

    private fun getBundleArguments() {
        arguments?.apply {
            shouldOpenCamera = getBoolean("openCamera")
            if (shouldOpenCamera) {
                // Read only when the camera is requested; otherwise the empty default stays.
                targetTag = getString("targetTag", "")
            }
        }
    }

    private fun setAdapter() {
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_check_in).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_check_in).adapter = checkInAdapter
        // Paging: when the list can no longer scroll down and scrolling has stopped, more data is
        // requested for the last cell's date.
        requireView().findViewById<RecyclerView>(R.id.rv_check_in).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false once the bottom is reached.
                val scrollingDown = recyclerView.canScrollVertically(1)
                if (!scrollingDown && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Only a detail cell as the last item triggers a load; a header as the last
                    // item does nothing.
                    checkInAdapter.items.lastOrNull()?.let { cell ->
                        when (cell) {
                            is CheckInDetailCell -> {
                                // Reformats the cell's date between the two patterns; a null
                                // result skips the request.
                                DateHelper.formatDate(
                                    "dd MMM yyyy",
                                    "yyyyMMdd",
                                    cell.checkInDetail.date
                                )?.let {
                                    viewModel.getCheckInLimitData(
                                        it
                                    )
                                }
                            }
                            else -> {
                                //no Op
                            }
                        }
                    }
                }
            }
        })
    }

    private fun openOnBoarding() {
        startActivityForResult(
            Intent(activity, OnBoardingActivity::class.java),
            43981
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.dgates.app.R.id.iv_back -> {
                activity?.onBackPressed()
            }
        }
    }

    override fun onCellEditClicked(checkInModel: CheckInDetailModel) {
        // Does nothing when the model carries no check-in.
        checkInModel.checkIn?.let {
            (activity as BaseActivity<*>).startFragment(
                R.id.fl_content,
                EditCheckInFragment.instance(
                    CheckInWrap.make(checkIn = it, forEdit = true),
                    checkInModel.canEdit
                )
            )
        }
    }

    override fun onCellClicked(position: Int, parentPosition: Int, view: View) {
        // parentPosition indexes the outer list; position indexes the photos within that row.
        val checkInModel: CheckInDetailModel? = viewModel.getCheckInModel(parentPosition)
        val photos = viewModel.getPhotos(parentPosition)
        // getOrNull returns null for an out-of-range index, and only a photo whose upload has
        // completed opens the pager.
        val photo = photos.getOrNull(position)
        if (photo?.photoData?.completed == true) {
            // Stored statically so mCallback and scrollToPosition can find the same row and photo
            // when the user comes back.
            HomeActivity.currentParentPosition = parentPosition
            HomeActivity.currentChildPosition = position
            val fragment = ProgressFragmentBundle(
                checkInModel?.week,
                checkInModel?.date,
                viewModel.getPhotos(parentPosition)
            ).let { CheckInPagerFragment.newInstance(it) }
            requireView().findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.GONE
            (exitTransition as TransitionSet).excludeTarget(view, true)
            (getActivity() as? HomeActivity)?.hideBottomNavigation()

            val transaction = parentFragmentManager.beginTransaction()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.findViewById<ASImageView>(R.id.iv_progress).let {
                    transaction.addSharedElement(it, it.transitionName)
                }
            }
            // Reordering is allowed for the shared-element transition; the back-stack entry makes
            // Back return to this list.
            transaction
                .setReorderingAllowed(true)
                .replace(R.id.fl_content, fragment, CheckInPagerFragment::class.java.name)
                .addToBackStack(null)
                .commit()
        }
    }

    override fun onImageLoadCompleted() {
        // Lets a postponed enter transition proceed once the adapter reports that its image has
        // loaded.
        startPostponedEnterTransition()
    }

    override fun onLastItemLoaded(cell: Cell) {
    }

    override fun getFragment(): BaseFragment<*> {
        return this
    }

    override fun onCheckIn(checkInModel: CheckInHeaderModel) {
        targetTag = checkInModel.checkInCard.targetTag
        openCameraActivity()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 matches openCameraActivity. If the data bundle is missing,
        // cameraResponse is null and AddCheckInFragment still opens. It is put on the back stack
        // only on API 26 and below.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            val resultBundle = data?.getBundleExtra("data")
            val cameraResponse =
                resultBundle?.getParcelable<CameraResponse>("cameraResponse")

            val images =
                EnumMap<ProgressImageType, String?>(ProgressImageType::class.java)
            images[ProgressImageType.FRONT] = cameraResponse?.frontFilePath
            images[ProgressImageType.SIDE] = cameraResponse?.sideFilePath
            images[ProgressImageType.BACK] = cameraResponse?.backFilePath
            (activity as BaseActivity<*>).startFragment(
                R.id.fl_content,
                AddCheckInFragment.newInstance(tag = targetTag, cameraResponse),
                false,
                shouldAddToBackStack = Build.VERSION.SDK_INT <= Build.VERSION_CODES.O
            )
        }
    }

    @Subscribe
    fun observeUploadState(uploadData: FileUploadData) {
        // The event bus delivers every FileUploadData event here while the fragment is subscribed.
        handleLoading(uploadData)
    }

    private fun handleLoading(uploadData: FileUploadData) {
        // Scanning runs on Default; each view update is posted back to Main.
        launch(Dispatchers.Default) {
            // Header cells are skipped and every other cell is treated as a CheckInDetailCell.
            cellList.forEachIndexed { parentIndex, cell ->
                if (cell is CheckInHeaderCell) return@forEachIndexed
                (cell as CheckInDetailCell).checkInDetail.photos.forEachIndexed { index, photoModel ->
                    if ("${photoModel.imageType.key}_${photoModel.identifier}" == uploadData.fileName) {
                        val shouldLoading = changeState(uploadData.uploadState)
                        // The flag is set on the model too, so a row rebound later shows the right
                        // state.
                        photoModel.setLoading(shouldLoading)
                        launch(Dispatchers.Main) {
                            // Only rows laid out now get a payload refresh; for other rows the
                            // holder is null and the model flag alone carries the state.
                            view?.findViewById<RecyclerView>(R.id.rv_check_in)
                                ?.findViewHolderForLayoutPosition(parentIndex)?.itemView
                                ?.findViewById<RecyclerView>(com.dgates.app.R.id.rv_images)?.adapter?.notifyItemChanged(
                                    index,
                                    CheckInLoadingData(shouldLoading)
                                )
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         *  Static function used to get instance of fragment with [shouldOpenCamera] : true
         *  it triggers user journey for collecting image from capturing
         *  [targetTag] : target tag
         */
        fun newInstance(shouldOpenCamera: Boolean = false, targetTag: String = ""): CheckInDetailFragment {
            // The keys must match those read by getBundleArguments.
            val fragment = CheckInDetailFragment()
            val args = Bundle()
            args.putBoolean("openCamera", shouldOpenCamera)
            args.putString("targetTag", targetTag)
            fragment.arguments = args
            return fragment
        }
    }

    private fun scrollToPosition() {
        // A one-shot listener: it removes itself on the first layout, then restores the row the
        // user last opened.
        requireView().findViewById<RecyclerView>(R.id.rv_check_in).addOnLayoutChangeListener(object :
            View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                requireView().findViewById<RecyclerView>(R.id.rv_check_in).removeOnLayoutChangeListener(this)
                val layoutManager = requireView().findViewById<RecyclerView>(R.id.rv_check_in).layoutManager
                val viewAtPosition = layoutManager?.findViewByPosition(HomeActivity.currentParentPosition)
                // A scroll is issued when no view exists for the stored row, or when the layout
                // manager reports that view as at least partly visible.
                if (viewAtPosition == null || layoutManager?.isViewPartiallyVisible(
                        viewAtPosition,
                        false,
                        true
                    ) == true
                ) {
                    layoutManager?.scrollToPosition(HomeActivity.currentParentPosition)
                }
            }
        })
    }

    private fun openCameraActivity() {
        startActivityForResult(
            Intent(
                activity,
                CameraActivity::class.java
            ).apply {
                // The camera receives the user's gender from the view model.
                this.putExtra("gender", viewModel.getGender())
            },
            100
        )
    }

    private fun changeState(uploadState: UploadState): Boolean {
        // INITIALIZED and UPLOADING show the loading state; UPLOADED and FAILED end it.
        return when (uploadState) {
            UploadState.INITIALIZED -> {
                true
            }
            UploadState.UPLOADING -> {
                true
            }
            UploadState.UPLOADED -> {
                false
            }
            UploadState.FAILED -> {
                false
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the subscribe call in onCreate.
        FitnessEventBus.unSubscribe(this)
    }

    override fun onDestroyView() {
        // Cleared before super, so the inflated transition, which holds excluded target views, is
        // not kept after the view is destroyed.
        exitTransition = null
        super.onDestroyView()
    }
}
