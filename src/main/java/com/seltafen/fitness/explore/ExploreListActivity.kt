/*
 * Hosts an explore list screen and wires it to the user's state. On creation it shows or hides the
 * purchase panel, makes the purchase button open plan purchase, and observes favorites and user
 * changes to pass them on to the view model. The list fragment is built from three intent extras
 * and is added only on the first creation. After a recreation, the fragment restored by the system
 * is kept.
 */
package com.seltafen.fitness.explore

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import androidx.appcompat.widget.AppCompatButton

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.viewmodel.HomeExploreListViewModel
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.ExploreDataItem
import com.seltafen.repository.util.AnalyticsUtils

import kotlinx.android.synthetic.main.activity_explore_list.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class ExploreListActivity : BaseScopeActivity<HomeExploreListViewModel>(), FragmentNavigation {

    override val viewModel: HomeExploreListViewModel by viewModel()

    override fun getLayoutRes(): Int = R.layout.activity_explore_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
        setupListener()
        setupViewModelObserver()
        // A non-null bundle means the activity is being recreated, for example after a rotation,
        // so a new list fragment is not started.
        if (savedInstanceState == null) {
            openListFragment()
        }
    }

    private fun setupView() {
        // Purchase layout is hidden when there is no current user
        Visibility(
            UserRepository.getCurrentUser()?.showExplorePurchase() == true, layoutPurchase
        )

        viewModel.setInitialUserState()
    }

    private fun setupListener() {
        layoutPurchase.findViewById<AppCompatButton>(R.id.btnPurchase).setSafeOnClickListener {
            // Logs the plan screen launch with source "app" before the purchase activity is
            // started.
            AnalyticsUtils.logEvent(
                "screen_launched_explore_plans", hashMapOf("source" to "app")
            )
            startActivity(Intent(this, PlanPurchaseActivity::class.java).apply {
                // Sets the "planFromExplore" extra to true on the launch intent.
                putExtra("planFromExplore", true)
            })
        }
    }

    private fun setupViewModelObserver() {
        // Both observers are bound to this activity's lifecycle, so updates are only delivered
        // while it is alive. Each change is passed to the view model without being changed here.
        AppInfoRepository.observeFavoritesInfo().observe(this) {
            viewModel.onFavoritesObserved(it)
        }

        UserRepository.getCurrent().observe(this) {
            viewModel.onUserUpdated()
        }
    }

    private fun openListFragment() {
        // The safe casts turn a missing or wrongly typed extra into null instead of throwing. Any
        // of the three values may be null when passed to newInstance.
        val itemType = intent.getSerializableExtra("explore_type") as? ExploreConfig
        val exploreItem = intent.getParcelableExtra<Parcelable>("explore_item_cell") as? ExploreDataItem
        val exploreCollectionId = intent.getStringExtra("explore_collection_id")
        startWithClearBackStack(
            this,
            com.dgates.app.R.id.container,
            HomeExploreListFragment.newInstance(itemType, exploreItem, exploreCollectionId)
        )
    }
}
