/*
 * Shows a tabbed explore screen. It builds a ViewPager2 and TabLayout from the tab configs the
 * view model emits, and keeps the header title and the search and bookmark icons in step with the
 * selected tab. viewInitialization prepares the views, then the click listeners, then the
 * observers. setupViewPager runs again on every config emission, so it first detaches the previous
 * mediator and page callback. A purchase banner follows the view model's purchase status and is
 * hidden while the activity reports no internet. An optional entry key from newInstance picks the
 * starting tab once.
 */
package com.seltafen.fitness.explore

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExplorePagerAdapter
import com.seltafen.fitness.explore.viewmodel.HomeExplorePagerViewModel
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.home.viewmodel.HomeActivityViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.util.AnalyticsUtils
import com.google.android.material.tabs.TabLayoutMediator
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeExplorePagerFragment : BaseFragment<HomeExplorePagerViewModel>(), FragmentNavigation {

    override val viewModel: HomeExplorePagerViewModel by viewModel()
    /**
     * Activity-scoped view model shared with the host; here it only supplies the no-internet
     * event.
     */
    val activityViewModel: HomeActivityViewModel by sharedViewModel()

    /**
     * Replaced on every config emission; the search click reads the current page's key through it.
     */
    var mPagerAdapter: ExplorePagerAdapter? = null
    /**
     * Kept only so the next setupViewPager call can detach it before attaching a fresh mediator to
     * the same TabLayout.
     */
    private var mTabMediator: TabLayoutMediator? = null
    /**
     * Kept so a rebuild can unregister the old callback, which captured the previous tabList.
     */
    private var mPageCallback: ViewPager2.OnPageChangeCallback? = null

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (activity as? HomeActivity)?.changeBottomNavigationAppearance(R.id.launcher_explore)
        (activity as? HomeActivity)?.showBottomNavigation()
        setupView()
        setupListener()
        // Observers come last because LiveData may deliver a cached value at once, and
        // setupViewPager needs the views already set up.
        setupViewModelObserver()
    }

    private fun setupView() {
        requireView().findViewById<View>(R.id.layoutPurchase)
            .findViewById<ConstraintLayout>(R.id.layoutPurchase)
            .setBackgroundColor(resources.getColor(R.color.white))
    }

    private fun setupViewPager(tabList: List<ExploreConfig>) {
        requireView().findViewById<ViewPager2>(R.id.vp_explore)?.let { pager ->
            mTabMediator?.detach()
            mPageCallback?.let(pager::unregisterOnPageChangeCallback)
            mPagerAdapter = ExplorePagerAdapter(this@HomeExplorePagerFragment, tabList)
            pager.adapter = mPagerAdapter
            // Keeps up to two pages on each side of the current one alive instead of recreating
            // them.
            pager.offscreenPageLimit = 2
            // Swiping is disabled, so the page changes only through tab clicks relayed by the
            // mediator.
            pager.isUserInputEnabled = false
            TabLayoutMediator(requireView().findViewById(R.id.tabLayout), pager) { tab, i ->
                tab.text = tabList.getOrNull(i)?.titleLocalized
            }.also { mTabMediator = it }.attach()

            pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    val config = tabList.getOrNull(position)
                    // Search shows only when the config does not disable it and enables local
                    // search; a missing config hides it.
                    Visibility(
                        (config?.search_disabled != true) && config?.localSearchEnabled == true,
                        requireView().findViewById(R.id.ivSearch)
                    )
                    // INVISIBLE keeps the icon's layout space. With no current user, the
                    // comparison isLockedResult == false fails, so the icon is hidden.
                    requireView().findViewById<AppCompatImageView>(R.id.ivBookmark).visibility =
                        if ((config == null || config.localBookmarkEnabled)
                            && UserRepository.currentUser?.isExploreLocked() == false
                        ) View.VISIBLE else View.INVISIBLE
                    // Falls back to the localized "exploreTitle" text when the tab has no title.
                    requireView().findViewById<AppCompatTextView>(R.id.tvHeaderText).text =
                        tabList.getOrNull(position)?.onlyTitleLocalized
                            ?: context?.keyToString("exploreTitle", R.string.exploreTitle)
                }
            }.also { mPageCallback = it })

            // A single tab needs no tab strip.
            Visibility(
                tabList.size > 1, // Only if more than 1 tab present
                requireView().findViewById(R.id.tabLayout)
            )
            // This holds the page index, not a config object; it is used to look up currentConfig
            // below.
            val config = pager.currentItem
            requireView().findViewById<AppCompatTextView>(R.id.tvHeaderText).text =
                tabList.getOrNull(0)?.onlyTitleLocalized
                    ?: context?.keyToString("exploreTitle", R.string.exploreTitle)


            val currentConfig = tabList.getOrNull(config)
            Visibility(
                (currentConfig?.search_disabled != true) && currentConfig?.localSearchEnabled == true,
                requireView().findViewById(R.id.ivSearch)
            )
            // Same rule as in onPageSelected, with the null-user case spelled out.
            requireView().findViewById<AppCompatImageView>(R.id.ivBookmark).visibility =
                if ((currentConfig == null || currentConfig.localBookmarkEnabled)
                    && (UserRepository.currentUser != null && UserRepository.currentUser?.isExploreLocked() == false)
                ) View.VISIBLE else View.INVISIBLE
            // Finds the first tab whose key equals the entry. With keys [a, b, c] and entry "c",
            // index becomes 2 and the pager jumps there. An unknown key leaves the page unchanged.
            // The entry is then removed so later rebuilds do not jump back to it.
            arguments?.let {
                if (it.getString(EXPLORE_ENTRY) != null) {
                    val entry = it.getString(EXPLORE_ENTRY)
                    var index = -1
                    var count = 0
                    for (config in tabList) {
                        if (config.key == entry) {
                            index = count
                            break
                        }
                        count++
                    }
                    if (index != -1) {
                        pager.currentItem = index
                    }
                    it.remove(EXPLORE_ENTRY)
                }
            }
        }
    }

    private fun setupListener() {
        val btnPurchase = requireView().findViewById<View>(R.id.layoutPurchase)
            .findViewById<AppCompatButton>(R.id.btnPurchase)

        btnPurchase.setSafeOnClickListener {
            // The event is logged before the purchase screen launches.
            AnalyticsUtils.logEvent("screen_launched_explore_plans", hashMapOf("source" to "app"))
            val intent = Intent(requireActivity(), PlanPurchaseActivity::class.java)
            // Tells the purchase screen it was opened from explore.
            intent.putExtra("planFromExplore", true)
            startActivity(intent)
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivBookmark).setSafeOnClickListener {
            startActivity(
                Intent(requireContext(), ExploreFavoriteActivity::class.java)
            )
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivSearch).setSafeOnClickListener {
            // Searches within the current page's tab key; nothing opens if the adapter or key is
            // null.
            mPagerAdapter?.getPagerItem(
                requireView().findViewById<ViewPager2>(R.id.vp_explore).currentItem
            )?.key?.let(::openSearchFor)
        }
    }

    private fun openSearchFor(tabType: String) {
        startActivity(Intent(requireActivity(), ExploreSearchActivity::class.java).apply {
            putExtra("search_type", tabType)
        })
    }

    private fun setupViewModelObserver() {
        // User and trainer changes are passed to the view model, which drives the config and
        // purchase LiveData observed below.
        UserRepository.getCurrent().observe(viewLifecycleOwner, {
            viewModel.onUserUpdated()
        })

        // getCurrent may return null, in which case no trainer observer is added.
        TrainerRepository.getCurrent()?.observe(viewLifecycleOwner, {
            viewModel.onTrainerUpdated()
        })

        // Every emission rebuilds the pager and resets the icons for the current tab.
        viewModel.mCurrentExploreConfigLive.observe(viewLifecycleOwner, {
            setupViewPager(it)
        })

        viewModel.mPurchaseStatusLive.observe(viewLifecycleOwner, {
            Visibility(it, requireView().findViewById<View>(R.id.layoutPurchase))
        })


        // While no-internet is shown, the banner hides. Otherwise it returns to the last purchase
        // status, and stays as it is if no status has arrived yet.
        activityViewModel.mNoInternetShown.observe(viewLifecycleOwner, EventObserver {
            if (it) Visibility(false, requireView().findViewById<View>(R.id.layoutPurchase))
            else Visibility(
                viewModel.mPurchaseStatusLive.value ?: return@EventObserver,
                requireView().findViewById<View>(R.id.layoutPurchase)
            )
        })
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_home_explore_pager
    }

    override fun statusBarColor(): Int {
        return R.color.white
    }

    companion object {

        private const val EXPLORE_ENTRY = "explore_entry"

        /**
         * A null entryType stores a null string, so setupViewPager skips the tab lookup.
         */
        fun newInstance(entryType: String? = null): HomeExplorePagerFragment {
            val fragment = HomeExplorePagerFragment()
            val bundle = Bundle()
            bundle.putString(EXPLORE_ENTRY, entryType)
            fragment.arguments = bundle
            return fragment
        }
    }
}
