package com.seltafen.fitness.intro.fragments

import android.content.Intent
import android.util.DisplayMetrics
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.ProgramScheduleDetailsActivity
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.intro.IntroAboutMeCell
import com.seltafen.fitness.intro.IntroCardOrder
import com.seltafen.fitness.intro.IntroHeaderCell
import com.seltafen.fitness.intro.IntroItemCell
import com.seltafen.fitness.intro.IntroProgramsCell
import com.seltafen.fitness.intro.IntroProgramsItemCell
import com.seltafen.fitness.intro.IntroTitleCell
import com.seltafen.fitness.intro.IntroType
import com.seltafen.fitness.intro.IntroVideoCell
import com.seltafen.fitness.intro.IntroViewModel
import com.seltafen.fitness.intro.TestimonialItemCell
import com.seltafen.fitness.intro.TransformationItemCell
import com.seltafen.fitness.intro.adapters.IntroAdapter
import com.seltafen.fitness.modules.home.cell.homeActivity.SessionHomeCell
import com.seltafen.fitness.modules.home.viewmodel.HomeActivityViewModel
import com.seltafen.fitness.modules.home.viewmodel.PlanDataResource
import com.seltafen.fitness.modules.purchase.cell.PlanOptionsCell
import com.seltafen.fitness.modules.purchase.cell.PlanPurchaseCell
import com.seltafen.fitness.modules.purchase.viewmodel.PlanPurchaseViewModel
import com.seltafen.fitness.profile.TrainerProfileFragment
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.chat.VideoPlayerActivity
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.home.cardView.adapter.HomeCardAdapter
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.fitness.ui.livesession.LiveSessionActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.planpurchase.adapter.PlanPurchaseAdapter
import com.seltafen.fitness.ui.planpurchase.fragment.PlanDetailFragment
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.util.AnalyticsUtils
import kotlinx.android.synthetic.main.fragment_intro.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.io.Serializable

/**
 * This is the home screen for users without a plan. It lists intro cells and routes each cell's
 * tap to an overlay fragment, an activity or analytics.
 */
class IntroFragment : BaseFragment<IntroViewModel>(), OnCellClickListner,
    IntroAdapter.OnIntroVideoListener,
    HomeCardAdapter.CellListener, PlanPurchaseAdapter.PackPurchaseInteractionListener,
    IntroAdapter.OnIntroProgramsListener, IntroAdapter.OnIntroBannerListener, IntroAdapter.OnIntroConnectListener {

    val homeViewModel by sharedViewModel<HomeActivityViewModel>()
    val purchaseViewModel by sharedViewModel<PlanPurchaseViewModel>()

    var mIntroAdapter: IntroAdapter? = null

    /**
     * This is activity-scoped, so the overlay fragments opened from here see the same instance.
     */
    override val viewModel: IntroViewModel by sharedViewModel()

    override fun getLayoutRes() = R.layout.fragment_intro

    /**
     * setupView must run before the observers. It creates mIntroAdapter and stores the screen
     * width in the view model before fetchIntroPrograms is called.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (activity as? HomeActivity)?.changeBottomNavigationAppearance(R.id.launcher_home)
        setupView()
        setupViewModelObserver()
        setupListeners()
    }

    private fun setupView() {
        val name = UserRepository.getCurrentUser()?.user?.profile?.name
        // Falls back to the email when the profile name is null or empty. userName() later
        // replaces it only with a non-empty value.
        tvUserName.text =
            if (name.isNullOrEmpty()) UserRepository.getCurrentUser()?.user?.profile?.email else name

        mIntroAdapter = IntroAdapter(
            this,
            requireActivity(),
            this,
            this,
            this,
            this,
            this,
            this,
            this
        )
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.adapter = mIntroAdapter
        // Uses the default display's width in pixels, read through the activity. If the activity
        // is gone, metrics stay zero and zero is stored.
        setScreenWidth()
    }

    private fun setupViewModelObserver() {

        // The observers are fields, and the view models are shared with the activity, so they
        // outlive this view. LiveData rejects one observer instance added with a second lifecycle
        // owner, so each is removed before it is observed again with the new viewLifecycleOwner.
        viewModel.vimeoMediator.removeObserver(vimeoMediatorObserver)
        homeViewModel.planLiveData.removeObserver(getPlanLiveDataObserver)
        viewModel.packsMediator.removeObserver(packsMediatorObserver)

        viewModel.trainerLiveData().observe(viewLifecycleOwner) {
            viewModel.onTrainerUpdate()
        }
        viewModel.initInAppBilling(requireActivity())

        viewModel.vimeoMediator.observe(viewLifecycleOwner, vimeoMediatorObserver)
        viewModel.fetchIntroPrograms()
        homeViewModel.planLiveData.observe(viewLifecycleOwner, getPlanLiveDataObserver)
        viewModel.loader.observe(viewLifecycleOwner) {
            // Only an unhandled true shows the loader. False, null or an already handled event
            // hides it and attaches the cells observer.
            if (it.getContentIfNotHandled() == true) {
                showLoading(true)
            } else {
                showLoading(false)
                // Cells are observed only after the loader reports done, so the list is not filled
                // while loading shows.
                fetchCells(this)
            }
        }
        viewModel.packsMediator.observe(viewLifecycleOwner, packsMediatorObserver)
        viewModel.getBookings()?.observe(viewLifecycleOwner) { list ->
            Visibility(list?.filterIsInstance<SessionHomeCell>()?.count() ?: 0 > 0, ivLiveSession)
        }

        viewModel.userName().observe(viewLifecycleOwner) {
            // An empty name does not overwrite the text, but onUserUpdate still runs.
            if (!it.isNullOrEmpty()) {
                tvUserName.text = it
            }
            viewModel.onUserUpdate()
        }
        // The observer does nothing. Being attached makes this LiveData active, and it is bound to
        // the fragment's lifecycle, not the view's.
        viewModel.skuDetailsLiveData()?.observe(this) {}

        homeViewModel.lastSeenLiveData.observe(viewLifecycleOwner) { following ->
            val totalMessage = following["total_messages"] as? Long ?: 0L
            // The local readCount can run ahead of the stored count, so the larger of the two is
            // used. With total 10, stored 7 and local 8, two messages are unread.
            val readCount = following[homeViewModel.getUserId() + ".read_count"] as? Long ?: 0L
            val lastReadCount =
                if (homeViewModel.readCount > readCount) homeViewModel.readCount else readCount
            var newMessage = totalMessage - lastReadCount

            // A single new message written by the user themselves counts as read
            if (newMessage == 1L && following["last_message_authorId"] == homeViewModel.getUserId()) {
                // The local count is advanced so that the next emission, whose stored read_count
                // is still behind, also treats this message as read.
                homeViewModel.readCount = lastReadCount + 1
                newMessage = 0L
            }

            // unreadCount is written only when the value changes.
            if (homeViewModel.unreadCount != newMessage) {
                homeViewModel.unreadCount = newMessage
            }
        }

    }

    private fun fetchCells(fragment: IntroFragment) {
        fragment.viewModel.getCells().observe(fragment.viewLifecycleOwner) { list ->
            mIntroAdapter?.update(list)
            val count = list?.filterIsInstance<SessionHomeCell>()?.count() ?: 0
            // The badge is shown and its text set only for at least one session. With zero, the
            // old text stays but is hidden.
            Visibility(count > 0, tvScheduleSessions)
            if (count > 0) tvScheduleSessions.text = count.toString()
        }
    }

    private fun setupListeners() {
        ivLiveSession.setOnClickListener {

            onBookVideoCallClicked()
        }
    }

    private fun setScreenWidth() {
        val metrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        viewModel.screenWidth = metrics.widthPixels
    }

    override fun onStart() {
        super.onStart()
        (activity as? HomeActivity)?.showBottomNavigation()
    }

    override fun onCellClick(cell: Cell) {
        // Only the listed intro types react. Any other type is ignored.
        if (cell is IntroItemCell) {
            when (cell.type) {
                IntroType.TRANSFORMATION -> {
                    openTransformations()
                }
                IntroType.EXPLORE_PLAN -> {
                    openExplorePlans()
                }
                IntroType.TESTIMONIALS -> {
                    openTestimonials()
                }
                IntroType.FAQ -> {
                    AnalyticsUtils.logEvent(
                        "non_payee_home_card_clicked", hashMapOf(
                            "card_type" to "faq"
                        )
                    )
                    // intro_content is made visible before the overlay fragment is added into
                    // fl_content_overlay.
                    Visibility(true, intro_content)
                    addFragments(
                        activity as BaseActivity<*>,
                        FAQFragment.instance(),
                        R.id.fl_content_overlay, true, false, true, true, null, false
                    )
                }

                IntroType.COMPLETE_ONBOARDING -> {
                    AnalyticsUtils.logEvent(
                        "non_payee_home_card_clicked", hashMapOf(
                            "card_type" to "complete_onboarding"
                        )
                    )
                    openOnBoarding()
                }

                else -> {}
            }
        } else if (cell is SessionHomeCell) {
            AnalyticsUtils.logEvent(
                "non_payee_home_card_clicked", hashMapOf(
                    "card_type" to "join_call"
                )
            )
            // Opens the live session for this cell's booking.
            val intent = Intent(requireActivity(), LiveSessionActivity::class.java)
            intent.putExtra("booking_available", true)
            intent.putExtra("booking_id", cell.bookingId)
            startActivity(intent)
        } else if (cell is IntroAboutMeCell) {
            AnalyticsUtils.logEvent(
                "non_payee_home_card_clicked", hashMapOf(
                    "card_type" to "about_trainer"
                )
            )
            Visibility(true, intro_content)
            // The profile overlay is added only when a trainer is loaded, but intro_content is
            // made visible either way.
            if (TrainerRepository.getTrainer() != null) {
                addFragments(
                    activity as BaseActivity<*>,
                    TrainerProfileFragment(),
                    R.id.fl_content_overlay, true, false, true, true, null, false
                )
            }
        } else if (cell is TransformationItemCell) {
            // The choice is stored on the activity-scoped view model before the fragment opens, so
            // the overlay can read which item was tapped.
            viewModel.selectedTransformationItem = cell
            openTransformations()
        } else if (cell is TestimonialItemCell) {
            viewModel.selectedTestimonialItem = cell
            openTestimonials()
        } else if (cell is IntroTitleCell) {
            // Title cells are told apart only by their order value. Clearing the selection opens
            // the full list with no item preselected.
            if (cell.order == IntroCardOrder.TRANSFORMATIONS_TITLE.order) {
                viewModel.selectedTransformationItem = null
                openTransformations()
            } else if (cell.order == IntroCardOrder.TESTIMONIALS_TITLE.order) {
                viewModel.selectedTestimonialItem = null
                openTestimonials()
            }
        }
    }

    private fun openTransformations() {
        AnalyticsUtils.logEvent(
            "non_payee_home_card_clicked", hashMapOf(
                "card_type" to "transformation_stories"
            )
        )
        Visibility(true, intro_content)
        addFragments(
            activity as BaseActivity<*>,
            TransformationsFragment.instance(),
            R.id.fl_content_overlay, true, false, true, true, null, false
        )

    }

    private fun openTestimonials() {
        AnalyticsUtils.logEvent(
            "non_payee_home_card_clicked", hashMapOf(
                "card_type" to "testimonials"
            )
        )
        Visibility(true, intro_content)
        addFragments(
            activity as BaseActivity<*>,
            TestimonialFragment.instance(),
            R.id.fl_content_overlay, true, false, true, true, null, false
        )
    }

    override fun loadActivityData(cell: Cell) {}

    override fun openOnBoardingClick() {

    }

    private fun openOnBoarding() {
        AnalyticsUtils.logEvent("onboarding_started")
        HubSpotManager.logHubSpotEvent("client_onboarding_started")
        startActivityForResult(
            Intent(activity, OnBoardingActivity::class.java),
            43981
        )
    }

    override fun exploreMealPlanClick() {

    }

    private fun showOnboardingRequiredPopup() {
        DialogPopup.setTitle(getString(R.string.completeOnboardingAlertTitle))
            .setMessage(getString(R.string.completeOnboardingAlertMessage)).isCancellable(true)
            .setPositiveButtonText(getString(R.string.proceed)) {
                openOnBoarding()
            }
            .setNegativeButtonText(getString(R.string.cancel), onClick = {})
            .show(childFragmentManager)
    }

    override fun onReadMoreClicked(item: IntroVideoCell) {
        AnalyticsUtils.logEvent("non_payee_home_card_clicked", hashMapOf("card_type" to "intro_text"))
        IntroVideoReadMoreFragment().show(parentFragmentManager, IntroVideoReadMoreFragment::class.java.name)
    }

    override fun onVideoClicked(item: IntroVideoCell) {
        AnalyticsUtils.logEvent("non_payee_home_card_clicked", hashMapOf("card_type" to "intro_video"))
        val intent = Intent(activity, VideoPlayerActivity::class.java)
        intent.putExtra("video_url", item.url)
        startActivity(intent)
    }

    override fun onCellClicked(cell: Cell) {
        when (cell) {
            is PlanPurchaseCell -> {
                // A plan tap opens its detail overlay, keyed by the pack id.
                AnalyticsUtils.logEvent("plan_selected", hashMapOf("source" to "app",
                    "plan_id" to cell.packWrap.id))
                startFragment(requireActivity() as BaseActivity<*>, R.id.fl_content_overlay, PlanDetailFragment.newInstance(cell.packWrap.id))
            }
        }
    }

    override fun onPackOptionSelected(cell: Cell, option: PlanOptionsCell) {
        when (cell) {
            is PlanPurchaseCell -> {
                // The gateway is logged as an empty string when no payment gateway is set.
                AnalyticsUtils.logEvent("plan_purchase_started", hashMapOf("source" to "app",
                    "plan_id" to cell.packWrap.id, "pricing_option_id" to  option.planOption.id(), "pricing_option_type" to option.planOption.mode(),
                    "gateway" to purchaseViewModel.paymentGateway?.displayValue.orEmpty()))
                purchaseViewModel.getUserIdToken(option, true)
            }
        }
    }

    override fun onExploreFreeWorkouts(item: IntroProgramsCell) {
        // Nothing happens when there is no trail link.
        item.trailLink?.let { DeepLinkNavigator.navigateToDeepLinkDestination(it, activity as BaseActivity<*>) }
    }

    override fun onPurchaseNowClicked(item: IntroProgramsCell) {
        openExplorePlans()
    }

    private fun openExplorePlans() {
        AnalyticsUtils.logEvent(
            "non_payee_home_card_clicked", hashMapOf(
                "card_type" to "explore_plans"
            )
        )
        AnalyticsUtils.logEvent("screen_launched_explore_plans", hashMapOf("source" to "app"))
        startActivity(Intent(requireActivity(), PlanPurchaseActivity::class.java))
    }

    private fun openExploreFragment() {
        (activity as? HomeActivity)?.setBottomNavigationItem(R.id.launcher_explore)
    }

    override fun onProgramSelected(item: IntroProgramsItemCell) {
        // Nothing happens when the program has no id.
        item.id?.let {
            val intent = Intent(requireContext(), ProgramScheduleDetailsActivity::class.java)
            intent.putExtra("explore_item_cell",
                ExploreItemCell(programId = it,
                    type = item.exploreDataItem.type,
                    exploreType = item.exploreDataItem.sub_type) as Serializable
            )
            startActivityForResult(intent, 235)
        }
    }

    override fun onBannerButtonClicked(item: IntroHeaderCell) {
        // Only the exact link "explore" switches to the explore tab. Any other value, including
        // null, opens plan purchase.
        if (item.buttonLink == "explore") {
            openExploreFragment()
        } else {
            openExplorePlans()
        }
    }

    override fun onBookVideoCallClicked() {
        AnalyticsUtils.logEvent(
            "non_payee_home_card_clicked", hashMapOf(
                "card_type" to "schedule_call"
            )
        )
        // If booking is free, an existing session opens with its booking id, and otherwise the
        // screen opens with no booking. If it is not free, the onboarding prompt is shown instead.
        if (viewModel.isBookingFree()) {
            viewModel.getSessionCell()?.let {
                val intent = Intent(requireActivity(), LiveSessionActivity::class.java)
                intent.putExtra("booking_available", true)
                intent.putExtra("booking_id", it.bookingId)
                startActivity(intent)
            } ?: run {
                val intent = Intent(requireActivity(), LiveSessionActivity::class.java)
                intent.putExtra("booking_available", false)
                startActivity(intent)
            }
        } else {
            showOnboardingRequiredPopup()
        }
    }

    override fun onMessageClicked() {
        openChatUpdatedFragment()
    }

    private fun openChatUpdatedFragment() {
        AnalyticsUtils.logEvent("click_chat_button")
        (activity as? HomeActivity)?.navigateToDeepLink("fitbud://home/chat")
    }

    /**
     * This is held as a field rather than a lambda so the same instance can be removed in
     * setupViewModelObserver before it is observed again.
     */
    val vimeoMediatorObserver = Observer<Resource<VimeoConfig>> {

    }

    val getPlanLiveDataObserver = Observer<Resource<PlanDataResource>> {
    }

    val packsMediatorObserver = Observer<Resource<List<PackWrap?>>> {

    }
}
