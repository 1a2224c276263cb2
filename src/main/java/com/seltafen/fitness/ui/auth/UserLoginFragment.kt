/*
 * Runs the email step of sign-in. It pre-fills the address from the view model, builds clickable
 * terms and privacy-policy links, and observes trainer data to show or hide the acceptance
 * checkbox. On "next" it validates the address, requires the checkbox when the current trainer has
 * the acceptance check enabled, logs analytics and requests a login link. The base class then
 * calls onLoginLinkResponse, which uses the status code to choose the resend-link, password or
 * set-password screen. TrainerRepository.trainer is read again at each of these points, so later
 * trainer changes affect validation and link text.
 */
package com.seltafen.fitness.ui.auth

import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.profile.onboarding.view.login.AbstractUserLoginFragment
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.RegexUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.isValidMail
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.R.string as Rstring
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.userprofile.WebviewActivity
import com.seltafen.fitness.ui.views.CompanyIdPopupFragment
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.model.login.LoginLinkResponse
import com.seltafen.repository.util.AnalyticsUtils

class UserLoginFragment : AbstractUserLoginFragment(), FragmentNavigation {

    /**
     * Taken from the hosting activity's intent extras in initViews; null when the extra is absent.
     */
    private var emailLink: String? = null

    /**
     * TERMS_AND_CONDITIONS and PRIVACY_POLICY are link type codes passed to changeColorAndSetClick
     * and then openUrl.
     */
    companion object {
        const val TERMS_AND_CONDITIONS = 0
        const val PRIVACY_POLICY = 1
        fun getInstance(): UserLoginFragment {
            return UserLoginFragment()
        }
    }

    /**
     * The parent setup runs first, before the views, observer and listeners are wired. Focus and
     * the forced keyboard come last, so typing goes straight into the email field.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        initViews()
        setupViewModelObserver()
        setClickListener()
        requireView().findViewById<AppCompatEditText>(R.id.edt_usr_email).requestFocus()
        KeyboardUtil.alwaysShowKeyboard(activity)
    }

    /**
     * The link text is built here once from the trainer state at that moment. The observer below
     * rebuilds it when trainer data changes.
     */
    private fun initViews() {
        val email = viewModel.getUserEmail()
        requireView().findViewById<AppCompatEditText>(R.id.edt_usr_email).setText(email)
        emailLink = activity?.intent?.extras?.getString("email_link_data")
        requireView().findViewById<AppCompatTextView>(R.id.tv_welcome).text =
            requireContext().keyToString("enterEmailAddressForDirectSignup")
        enableDebugCompanyDialog()
        setTermConditionText()
    }

    /**
     * On each trainer emission, the welcome text is reset. The checkbox is shown only when
     * isTncCheckEnable() is true, and a null trainer passes false. The terms text is rebuilt
     * because its template depends on the same flag.
     */
    private fun setupViewModelObserver() {
        viewModel.getTrainerLiveData()?.observe(
            viewLifecycleOwner,
        ) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_welcome).text =
                requireContext().keyToString("enterEmailAddressForDirectSignup")
            val trainer = TrainerRepository.trainer

            Visibility(
                trainer?.isTncCheckEnable() == true,
                requireView().findViewById<AppCompatCheckBox>(R.id.cb_term_condition)
            )
            setTermConditionText()
        }
    }

    var doubleClickToCompanyPressedOnce = false

    private fun enableDebugCompanyDialog() {
    }

    private fun showCompanyInputDialog() {
        CompanyIdPopupFragment().show(
            childFragmentManager,
            CompanyIdPopupFragment::class.java.simpleName
        )
    }

    /**
     * Hides the welcome text while the view model reports the forgot-password state, and shows it
     * otherwise.
     */
    override fun checkPasswordResetState() {
        if (viewModel.shouldShowForgotState()) {
            requireView().findViewById<AppCompatTextView>(R.id.tv_welcome).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tv_welcome).visibility = View.VISIBLE
        }
    }

    /**
     * Codes 2001, 2002 and 2003 each lead to a different screen. Any other status code leaves the
     * user on this screen with no feedback from this method.
     */
    override fun onLoginLinkResponse(response: LoginLinkResponse) {
        if (response.getStatusCode() == 2001) {
            showToast(response.getMessage())
            openResendLinkFragment()
        } else if (response.getStatusCode() == 2002) {
            AnalyticsUtils.logEvent(
                "user_login_start",
                hashMapOf(Pair("user_email", viewModel.getUserEmail()))
            )
            openPasswordFragment()
        } else if (response.getStatusCode() == 2003) {
            AnalyticsUtils.logEvent(
                "login_password_set_started",
                hashMapOf(Pair("user_email", viewModel.getUserEmail()))
            )
            // If the response carries no ftbdcode, the event is still logged but no navigation
            // happens.
            response.getFtbdcode()?.let(::openSetPasswordFragment)
        }
    }

    /**
     * Non-cancellable, with an empty OK handler, so the button only dismisses. Unlike the other
     * dialogs here, it is shown through parentFragmentManager.
     */
    override fun showErrorPopUp(error: String) {
        DialogPopup
            .setTitle(getString(Rstring.alert))
            .setMessage(error)
            .isCancellable(false)
            .setPositiveButtonText(getString(Rstring.okay)) { }
            .show(parentFragmentManager)
    }

    private fun setClickListener() {
        requireView().findViewById<AppCompatImageButton>(R.id.btnNext).setOnClickListener { onNextClicked() }
        requireView().findViewById<AppCompatImageView>(R.id.iv_close).setOnClickListener { onCloseClicked() }
    }

    private fun onCloseClicked() {
        KeyboardUtil.hideKeyboard(activity)
        activity?.onBackPressed()
    }

    private fun onNextClicked() {
        val userEmail: String =
            requireView().findViewById<AppCompatEditText>(R.id.edt_usr_email).text.toString().trim()
        if (userEmail.isValidMail()) {

            // When the trainer is null, the flag test is false and the email is submitted without
            // looking at the checkbox.
            if (TrainerRepository.trainer?.isTncCheckEnable() == true) {
                if (requireView().findViewById<AppCompatCheckBox>(R.id.cb_term_condition).isChecked) {
                    performEmailSubmit(userEmail)

                } else {
                    // The error message takes the terms and privacy-policy titles as format
                    // arguments.
                    DialogPopup.setTitle(getString(Rstring.errorTitle))
                        .setMessage(
                            getString(
                                Rstring.tncErrorMessage,
                                getString(Rstring.termsCondition),
                                getString(Rstring.privacyPolicy)
                            )
                        )
                        .isCancellable().setNegativeButtonText(getString(Rstring.okay))
                        .show(childFragmentManager)
                }
            } else {
                performEmailSubmit(userEmail)
            }
        } else {
            DialogPopup.setTitle(getString(Rstring.errorTitle))
                .setMessage(getString(Rstring.emailIncorrectMessage))
                .isCancellable().setNegativeButtonText(getString(Rstring.okay))
                .show(childFragmentManager)
        }
    }

    /**
     * The analytics event carries a fixed company id. The response handler reads the email back
     * from the view model for its own analytics, so the value stored by setUserEmail is what those
     * events report.
     */
    private fun performEmailSubmit(userEmail: String) {
        AnalyticsUtils.logEventWithoutDefaultTags(
            "login_email_submitted",
            hashMapOf("user_email" to userEmail, "company_id" to "samplecoach")
        )
        getLoginLink(userEmail)
        viewModel.setUserEmail(userEmail)
    }

    /**
     * Validates with RegexUtil rather than isValidMail. It stores the email before branching, so
     * proceedPasswordReset and the password screen both see the new address.
     */
    private fun onNextClickedForPassword() {
        val userEmail: String =
            requireView().findViewById<AppCompatEditText>(R.id.edt_usr_email).text.toString().trim()
        if (RegexUtil.isEmailValid(userEmail)) {
            viewModel.setUserEmail(userEmail)
            // The forgot-password state decides between starting a reset and opening the password
            // screen.
            if (viewModel.shouldShowForgotState()) {
                proceedPasswordReset()
            } else {
                // can open the password fragment by default
                openPasswordFragment()
            }
        } else {
            DialogPopup.setTitle(getString(Rstring.errorTitle))
                .setMessage(getString(Rstring.emailIncorrectMessage))
                .isCancellable().setNegativeButtonText(getString(Rstring.okay))
                .show(childFragmentManager)
        }
    }

    /**
     * Hides the keyboard first so it does not stay over the next screen. The cast throws if the
     * host activity is not a BaseActivity.
     */
    private fun openPasswordFragment() {
        KeyboardUtil.hideKeyboard(activity)
        startFragment(
            activity as BaseActivity<*>,
            com.seltafen.fitness.ui.R.id.container,
            UserPasswordFragment.getInstance(),
            enterAnimation = R.animator.slide_in_left,
            exitAnimation = R.animator.slide_out_left,
            popEnter = R.animator.slide_out_right,
            popExit = R.animator.slide_in_right
        )
    }

    /**
     * Uses the same container and slide animations as the other navigation helpers.
     */
    private fun openResendLinkFragment() {
        KeyboardUtil.hideKeyboard(activity)
        startFragment(
            activity as BaseActivity<*>,
            com.seltafen.fitness.ui.R.id.container,
            ResendLinkFragment.getInstance(),
            enterAnimation = R.animator.slide_in_left,
            exitAnimation = R.animator.slide_out_left,
            popEnter = R.animator.slide_out_right,
            popExit = R.animator.slide_in_right
        )
    }

    /**
     * Direct-login mode is fixed to true and passed along with the code from the response.
     */
    private fun openSetPasswordFragment(fbCode: String) {
        KeyboardUtil.hideKeyboard(activity)
        startFragment(
            activity as BaseActivity<*>,
            com.seltafen.fitness.ui.R.id.container,
            SetPasswordFragment.instance(fbcode = fbCode, isDirectLogin = true),
            enterAnimation = R.animator.slide_in_left,
            exitAnimation = R.animator.slide_out_left,
            popEnter = R.animator.slide_out_right,
            popExit = R.animator.slide_in_right
        )
    }


    override fun getLayoutRes(): Int {
        return R.layout.fragment_email_login
    }


    /**
     * Any value other than TERMS_AND_CONDITIONS opens the privacy policy.
     */
    private fun openUrl(
        typeOfLink: Int
    ) {
        if (typeOfLink == TERMS_AND_CONDITIONS) {
            openPolicy(getString(Rstring.termsCondition), getTermsText())
        } else {
            openPolicy(getString(Rstring.privacyPolicy), getPolicyText())
        }
    }

    /**
     * The content from getTermsText or getPolicyText is sent under the "web_url" extra, and the
     * screen title under "title".
     */
    private fun openPolicy(title: String, htmlString: String) {
        val intent = Intent(
            activity, WebviewActivity::class.java
        )
        intent.putExtra("title", title)
        intent.putExtra("web_url", htmlString)
        startActivity(intent)
    }

    /**
     * Two passes build one SpannableString: the first creates it with the terms spans, and the
     * second adds the privacy-policy spans to the same object. LinkMovementMethod is what makes
     * the ClickableSpans respond to taps. The transparent highlight stops a tapped link from
     * showing a selection color.
     */
    private fun setTermConditionText() {
        val tvTermsCondition = changeColorAndSetClick(TERMS_AND_CONDITIONS)
        val spannable = changeColorAndSetClick(PRIVACY_POLICY, tvTermsCondition)
        requireView().findViewById<AppCompatTextView>(R.id.tv_term_condition)
            .movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.tv_term_condition).highlightColor =
            Color.TRANSPARENT
        requireView().findViewById<AppCompatTextView>(R.id.tv_term_condition)
            .setText(spannable, TextView.BufferType.SPANNABLE)
    }

    /**
     * Returns null when the fragment has no context. When an existing spannable is passed in, its
     * text must match tvLinks, because the span indices are computed on tvLinks. Both passes pick
     * the same template from the trainer flag, so the texts line up.
     */
    private fun changeColorAndSetClick(
        typeOfLink: Int,
        spannableString: SpannableString? = null
    ): SpannableString? {
        val context = context ?: return null

        val commonLink = if (typeOfLink == TERMS_AND_CONDITIONS) {
            context.getString(Rstring.termsCondition)
        } else {
            context.getString(Rstring.privacyPolicy)
        }
        // The template depends on the acceptance flag, and both variants embed both link titles.
        val tvLinks = if (TrainerRepository.trainer?.isTncCheckEnable() == true) {
            context.getString(
                Rstring.tncAcceptMessage,
                context.getString(Rstring.termsCondition),
                context.getString(Rstring.privacyPolicy)
            )
        } else {
            context.getString(
                Rstring.tncNoAcceptMessage,
                context.getString(Rstring.termsCondition),
                context.getString(Rstring.privacyPolicy)
            )
        }
        // Reusing the spannable passed in is what lets both links' spans coexist in one text.
        val spUseOfService = spannableString ?: SpannableString(tvLinks)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openUrl(typeOfLink)
            }

            // Keeps the theme's link color from the superclass but removes the underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        val black = ContextCompat.getColor(context, R.color.black)
        val colorSpan = ForegroundColorSpan(black)
        // Only the first occurrence of the title is styled. For example, a title of length 18
        // found at index 9 gives a span over 9 until 27.
        val indexInit = tvLinks.indexOf(commonLink)
        val indexEnd = indexInit + commonLink.length

        // The click and color spans cover exactly the title range and do not grow with text
        // inserted at their edges.
        spUseOfService.setSpan(clickable, indexInit, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spUseOfService.setSpan(colorSpan, indexInit, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val oswaldFont =
            ResourcesCompat.getFont(context, R.font.montserratsemibold)
        // The font span is added only when the font resource loads.
        if (oswaldFont != null)
            spUseOfService.setSpan(
                CustomTypefaceSpan("", oswaldFont),
                indexInit,
                indexEnd,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        return spUseOfService
    }

    /**
     * When isPasswordResetSent is true, the passed message is ignored and the fixed reset-link
     * text is shown instead.
     */
    override fun showDialogMessage(message: String, isPasswordResetSent: Boolean) {
        DialogPopup.setTitle(getString(Rstring.alert))
            .setMessage(if (isPasswordResetSent) getString(Rstring.passwordResetLinkMessage) else message)
            .isCancellable()
            .setNegativeButtonText(getString(Rstring.okay)).show(requireFragmentManager())
    }

    /**
     * viewInitialization forces the keyboard open, so it is hidden here when the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        KeyboardUtil.hideKeyboard(activity)
    }
}
