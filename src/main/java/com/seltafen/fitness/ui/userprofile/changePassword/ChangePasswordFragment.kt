/*
 * Fills the reused forgot-password layout with the stored email. On Next, it shows a loader and
 * asks the view model for a reset link. The observed result hides the loader, then either toasts
 * the server's message and pops this fragment or toasts a fixed failure text.
 */
package com.seltafen.fitness.ui.userprofile.changePassword

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Shows the account's email and asks the server to mail it a link for setting a new password.
 */
class ChangePasswordFragment : BaseFragment<ChangePasswordViewModel>() {

    /**
     * Resolved by Koin and scoped to this fragment.
     */
    override val viewModel: ChangePasswordViewModel by viewModel()

    override fun getLayoutRes(): Int = R.layout.fragment_forgot_password

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        view.findViewById<AppCompatTextView>(R.id.edt_usr_email).text = viewModel.getUserEmail()
        view.findViewById<AppCompatImageView>(R.id.iv_close).setOnClickListener {
            activity?.onBackPressed()
        }
        view.findViewById<AppCompatImageButton>(R.id.btnNext).setOnClickListener {
            showLoading(true)
            viewModel.requestResetLink()
        }
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed. The
        // view model wraps each result in an Event.
        viewModel.resetLinkResponse.observe(viewLifecycleOwner, EventObserver { state ->
            showLoading(false)
            when (state) {
                is DataState.Success -> {
                    // The fragment is then popped, but only when the host activity is a
                    // BaseActivity.
                    showToast(state.data.message)
                    (activity as? BaseActivity<*>)?.let { popCurrentFragment(it) }
                }
                is DataState.Failure -> showToast(getString(R.string.reset_pass_failure))
            }
        })
    }

    companion object {
        fun instance() = ChangePasswordFragment()
    }
}
