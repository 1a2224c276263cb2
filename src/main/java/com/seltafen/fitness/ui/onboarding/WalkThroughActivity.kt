/*
 * Shows a paged walk-through with a tab indicator, then hands off to UserLoginActivity. onCreate
 * wires the pager adapter and the tab mediator before it sets the next-button listener. Each tap
 * on the button moves forward one page until the pager reaches item 2, and the tap after that
 * completes the walk-through. Completion forwards the "email_link_data" extra only when it
 * contains "set-password", then finishes this activity.
 */
package com.seltafen.fitness.ui.onboarding

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageButton
import androidx.viewpager2.widget.ViewPager2
import com.seltafen.fitness.modules.profile.onboarding.view.AbstractWalkThroughActivity
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.onboarding.adapter.WalkThroughPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.launch

class WalkThroughActivity : AbstractWalkThroughActivity(), FragmentNavigation {
    override fun getLayoutRes(): Int {
        return com.seltafen.fitness.R.layout.activity_walk_through
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
        setupListener()
    }

    private fun setupListener() {
        // The item is compared with 2, so from item 1 a tap moves to item 2, and a tap on item 2
        // or any later item completes the walk-through.
        findViewById<AppCompatImageButton>(com.seltafen.fitness.R.id.btnNext).setOnClickListener {
            // Advance through the pages; the last page finishes the walk-through
            if (findViewById<ViewPager2>(com.seltafen.fitness.R.id.viewpagerWalkThrough).currentItem < 2)
                findViewById<ViewPager2>(com.seltafen.fitness.R.id.viewpagerWalkThrough).currentItem =
                    findViewById<ViewPager2>(com.seltafen.fitness.R.id.viewpagerWalkThrough).currentItem + 1
            else completeWalkThroughActivity()
        }
    }

    private fun setupView() {
        val pagerAdapter = WalkThroughPagerAdapter(this)
        findViewById<ViewPager2>(com.seltafen.fitness.R.id.viewpagerWalkThrough).adapter = pagerAdapter
        // The tab callback sets nothing, so the tabs carry no text or icon and only track the
        // pager position.
        val tabLayoutMediator = TabLayoutMediator(
            findViewById<TabLayout>(com.seltafen.fitness.R.id.tabLayout),
            findViewById<ViewPager2>(com.seltafen.fitness.R.id.viewpagerWalkThrough)
        ) { tab: TabLayout.Tab, position: Int ->
            //Do nothing on tab mediation
        }
        // attach() needs the pager to have an adapter already, which is why the adapter is set
        // first.
        tabLayoutMediator.attach()
    }

    private fun completeWalkThroughActivity() {
        launch {
            val intent = Intent(this@WalkThroughActivity, UserLoginActivity::class.java)

            // Forward a set-password email link to the login screen
            if (getIntent()?.extras?.getString("email_link_data")
                    ?.contains("set-password") == true
            ) {
                // The extra is copied unchanged. A missing extra makes the check above compare
                // null with true, so it is not forwarded.
                intent.putExtra("email_link_data", getIntent()?.extras?.getString("email_link_data"))
            }
            startActivity(intent)
            // Finishing right after the start removes the walk-through, so Back from the login
            // screen does not return here.
            finish()
        }

    }
}
