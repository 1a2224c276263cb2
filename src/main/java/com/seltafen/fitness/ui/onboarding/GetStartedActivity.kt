/*
 * Shows the onboarding start screen and, on a fresh launch that carries the account-deletion
 * extra, a popup saying the account was deleted. The start fragment is picked from a stored
 * preference, and both steps in onCreate run only when there is no saved state. onResume puts the
 * container back into immersive full-screen mode every time the activity comes to the foreground.
 */
package com.seltafen.fitness.ui.onboarding

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.view.AbstractGetStartedActivity
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.onboarding.fragments.GetStartedCommonFragment
import com.seltafen.fitness.ui.onboarding.fragments.GetStartedFragment
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.prefs.AppPreference
import org.koin.android.ext.android.inject

class GetStartedActivity : AbstractGetStartedActivity(), FragmentNavigation {

    /**
     * Koin resolves this lazily on first access, which happens in openGetStartedFragment.
     */
    private val appPreference: AppPreference by inject()

    override fun getLayoutRes(): Int = R.layout.activity_get_started

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The start screen is placed first, so the deletion notice, when shown, appears over it.
        // A recreated activity gets both back from its saved state.
        if (savedInstanceState == null) openGetStartedFragment()
        // The extra defaults to false when absent, so ordinary launches skip the popup.
        if (savedInstanceState == null && intent.getBooleanExtra("key_delete_account", false)) {
            showAccountDeletionComplete()
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume rather than once in onCreate, so the full-screen flags are applied
        // again each time the screen returns.
        findViewById<FrameLayout>(R.id.container).systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    private fun showAccountDeletionComplete() {
        DialogPopup
            .setTitle(getString(com.seltafen.fitness.ui.R.string.account_deleted))
            .setMessage(getString(com.seltafen.fitness.ui.R.string.account_deleted_desc))
            .setPositiveButtonText(getString(com.seltafen.fitness.ui.R.string.okay), {
            })
            .show(supportFragmentManager)
    }

    private fun openGetStartedFragment() {
        startWithClearBackStack(
            this,
            com.seltafen.fitness.ui.R.id.container,
            if (appPreference.isCommonApp) GetStartedCommonFragment.getInstance()
            else GetStartedFragment.getInstance()
        )
    }
}
