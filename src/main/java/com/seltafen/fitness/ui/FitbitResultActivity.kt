/*
 * Closes the Fitbit connection flow. onNewIntent reads a redirect URI and, when its host is
 * fitbit, passes the query code to the view model to fetch and save a token. The activity observes
 * fitBitTackerConnectedLiveData and finishes on every emitted value. It shows a confirmation toast
 * only when the value is true and the current intent carries SHOW_FEEDBACK. The dismiss icon also
 * finishes the activity.
 */
package com.seltafen.fitness.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import com.seltafen.fitness.modules.home.viewmodel.FitbitResultViewModel
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class FitbitResultActivity : BaseScopeActivity<FitbitResultViewModel>() {

    companion object {
        const val SHOW_FEEDBACK = "feedback"
    }

    private val homeViewModel: FitbitResultViewModel by viewModel()

    override val viewModel get() = homeViewModel


    override fun getLayoutRes(): Int {
        return com.seltafen.fitness.R.layout.activity_fitbit_result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.fitBitTackerConnectedLiveData.observe(this) { isFitBitConnected ->
            if (isFitBitConnected == true) {
                if (intent.hasExtra(SHOW_FEEDBACK) && intent.hasExtra(SHOW_FEEDBACK)) {
                    this@FitbitResultActivity.showLongToast(getString(com.seltafen.fitness.R.string.connectedConfirmation))
                }
            }
            finish()
        }

        findViewById<AppCompatImageView>(com.seltafen.fitness.R.id.ivDismiss)?.run {
            setSafeOnClickListener {
                finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val host = intent?.data?.host
        // removePrefix strips only a leading "code=", so any later parameters stay attached:
        // "code=abc&state=x" becomes "abc&state=x".
        val code = intent?.data?.query?.removePrefix("code=")

        if (host == "fitbit") {
            homeViewModel.fetchFitBitTokenAndSave(code!!)
        }
    }

}
