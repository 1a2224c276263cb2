/*
 * Shows the explore resources screen: a header with back button and title, a purchase layout, and
 * a container that receives a HomeExploreFragment. onCreate wires the views, then the listeners,
 * then the LiveData observers, and last opens the fragment. User changes from UserRepository are
 * forwarded to the view model, and its purchase status LiveData drives the purchase layout through
 * Visibility. The purchase button logs an analytics event and starts PlanPurchaseActivity.
 */
package com.seltafen.fitness.explore

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.viewmodel.ExploreViewModel
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreTabType
import com.seltafen.repository.data.shouldBookmarkExploreType
import com.seltafen.repository.data.shouldSearchExploreType
import com.seltafen.repository.util.AnalyticsUtils

import kotlinx.android.synthetic.main.activity_explore.*
import kotlinx.android.synthetic.main.activity_explore.view.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import kotlin.collections.hashMapOf

class ExploreActivity : BaseScopeActivity<ExploreViewModel>(), FragmentNavigation {

    /**
     * Resolved lazily through Koin on first access, so it is only touched after onCreate begins.
     */
    override val viewModel: ExploreViewModel by viewModel()

    companion object {
        // Intent extra key whose presence openListFragment checks with getStringExtra.
        const val EXPLICIT_EXPLORE_TYPE = "explore_type"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
        setupListener()
        setupViewModelObserver()
        openListFragment()
    }

    private fun setupView() {
        headerView.iv_back.visibility = View.VISIBLE
        headerView.tv_title.visibility = View.VISIBLE
        headerView.tv_title.text = ExploreTabType.RESOURCES.displayValue
        // Gives the purchase layout a white background in place of whatever the layout file sets.
        layoutPurchase.layoutPurchase.setBackgroundColor(resources.getColor(R.color.white))
    }

    private fun setupListener() {
        headerView.iv_back.setOnClickListener { onBackPressed() }
        layoutPurchase.btnPurchase.setSafeOnClickListener {
            AnalyticsUtils.logEvent(
                "screen_launched_explore_plans",
                hashMapOf("source" to "app")
            )
            startActivity(
                Intent(this, PlanPurchaseActivity::class.java).apply {
                    // Boolean extra telling PlanPurchaseActivity the plan screen was opened from
                    // explore.
                    this.putExtra("planFromExplore", true)

                })
        }
    }

    private fun setupViewModelObserver() {
        // Bound to the activity lifecycle, so every emission of the current user while the
        // activity is active calls onUserUpdated.
        UserRepository.current.observe(this, Observer {
            viewModel.onUserUpdated()
        })

        // Each purchase status value is applied to layoutPurchase through Visibility.
        viewModel.mPurchaseStatusLive.observe(this, {
            Visibility(it, layoutPurchase)
        })
    }

    private fun openListFragment() {
        val hasExplicitExploreType = intent.getStringExtra(EXPLICIT_EXPLORE_TYPE) is String

        // The fragment is opened only when there is a current user and isResourceEnabledForProfile
        // returns non-null; otherwise the container stays empty and the title keeps the value from
        // setupView.
        UserRepository.getCurrentUser()?.isResourceEnabledForProfile()?.apply {
            key = ExploreTabType.RESOURCES.value
            // The bookmark and search flags fall back to false when key is null.
            localBookmarkEnabled = key?.let { it.shouldBookmarkExploreType() } ?: false
            localSearchEnabled = key?.let { it.shouldSearchExploreType() } ?: false
            // Uses the localized title when present, else the resources display value.
            headerView.tv_title.text = onlyTitleLocalized ?: ExploreTabType.RESOURCES.displayValue
            // The configured object is passed to HomeExploreFragment.newInstance and placed in the
            // container.
            startWithClearBackStack(
                this@ExploreActivity, com.dgates.app.R.id.container, HomeExploreFragment.newInstance(this)
            )
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.activity_explore
    }
}
