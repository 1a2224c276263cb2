/*
 * Shows the live-session welcome screen and hides the soft keyboard when its view is set up. The
 * book button replaces the host activity's container with the session-booking screen and clears
 * the back stack, and the back icon hands off to the activity's own back handling.
 */
package com.seltafen.fitness.ui.livesession.fragment

import android.view.View
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.view.AbstractLiveSessionWelcomeFragment
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseFragment
import kotlinx.android.synthetic.main.fragment_live_session_welcome.*

class LiveSessionWelcomeFragment : AbstractLiveSessionWelcomeFragment() {
    companion object {
        fun newInstance(): LiveSessionWelcomeFragment = LiveSessionWelcomeFragment()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_live_session_welcome
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        KeyboardUtil.alwaysHideKeyboard(activity)
        setupListeners()
    }

    private fun setupListeners() {
        btnBook.setOnClickListener {
            // The casts throw ClassCastException if the host activity is not a BaseActivity or the
            // booking screen is not a BaseFragment.
            startWithClearBackStack(
                requireActivity() as BaseActivity<*>, com.seltafen.fitness.ui.R.id.container,
                BookSessionFragment.newInstance() as BaseFragment<*>
            )
        }
        iv_back.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }


}
