/*
 * Shows the user's profile questionnaire as a vertical list of cells and wires the header buttons,
 * question editing, onboarding and account deletion. viewInitialization calls setupViews, then
 * setAdapter, then setClickListener. The adapter starts empty and is filled when
 * onGetProfileQuestionnaireListResponse delivers cells. Account deletion runs through a
 * confirmation popup and then a password prompt that calls viewModel.deleteAccount. When
 * deleteAccountLiveData emits true, Google Fit is disconnected and the app restarts at
 * SplashActivity; a HomeActivity host hides its bottom navigation while this fragment is attached.
 */
package com.seltafen.fitness.ui.userprofile.profileQuestionnaire

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.cell.profilequestionnairecell.DeleteAccountCell
import com.seltafen.fitness.modules.profile.view.delegate.profileQuestionnaire.OnCompleteProfileClickListener
import com.seltafen.fitness.modules.profile.view.userprofilefragments.AbstractProfileQuestionnaireFragment
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.ui.onboarding.SplashActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.userprofile.adapter.ProfileQuestionnaireAdapter
import com.seltafen.fitness.ui.userprofile.editProfile.EditProfileFragment
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.util.AnalyticsUtils
import com.seltafen.fitness.ui.R as UiR
import com.dgates.app.R as AppR

class ProfileQuestionnaireFragment :
    AbstractProfileQuestionnaireFragment(),
    FragmentNavigation,
    ProfileQuestionnaireAdapter.CellClickListener,
    OnCellClickListner,
    OnCompleteProfileClickListener {

    companion object {
        /**
         * Gives the fragment an empty arguments Bundle, so arguments is non-null from creation.
         */
        fun getInstance(): ProfileQuestionnaireFragment {
            val f = ProfileQuestionnaireFragment()
            f.arguments = Bundle()
            return f
        }
    }

    /**
     * These header views are assigned in setupViews; reading them before viewInitialization has
     * run throws UninitializedPropertyAccessException.
     */
    lateinit var backButton: AppCompatImageView
    lateinit var editButton: AppCompatImageView
    lateinit var headerText: AppCompatTextView

    lateinit var rvAdapter: ProfileQuestionnaireAdapter

    override fun getLayoutRes(): Int {
        return R.layout.fragment_profile_questionnaire
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Order matters: setClickListener uses backButton and editButton, which exist only after
        // setupViews, and setAdapter must run before a list response reaches rvAdapter.
        setupViews()
        setAdapter()
        setClickListener()
    }

    private fun setupViews() {
        // Each header view is looked up inside header_layout, so the shared ids from the app R
        // class resolve within this screen's header only.
        backButton = requireView()
            .findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatImageView>(AppR.id.iv_back)

        headerText = requireView()
            .findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatTextView>(AppR.id.tv_title)
        headerText.text = getString(R.string.myProfile)

        editButton = requireView()
            .findViewById<View>(R.id.header_layout)
            .findViewById<AppCompatImageView>(AppR.id.iv_end)
        editButton.setImageResource(R.drawable.ic_edit_pencil_white)
        // SRC_IN keeps only the drawable's shape and fills it with black.
        editButton.setColorFilter(
            ContextCompat.getColor(requireContext(), R.color.black),
            PorterDuff.Mode.SRC_IN
        )

        editButton.visibility = View.VISIBLE
        backButton.visibility = View.VISIBLE
        headerText.visibility = View.VISIBLE

        // Observing with viewLifecycleOwner ends the observers when the view is destroyed, so a
        // recreated view does not end up with two observers.
        viewModel.loading.observe(viewLifecycleOwner) { show: Boolean ->
            showLoading(show)
        }

        // Only a true value acts here; a false value changes nothing.
        viewModel.deleteAccountLiveData.observe(viewLifecycleOwner) { isAccountDeleted: Boolean ->
            if (isAccountDeleted) {
                //Log out of Google Fit too
                GoogleFitApi.disconnectGoogleFit(requireContext())
                reLaunchApp()
            }
        }
    }

    private fun reLaunchApp() {
        // The extra key_delete_account is set to true for SplashActivity to read.
        val intent = Intent(requireActivity(), SplashActivity::class.java)
        intent.putExtra("key_delete_account", true)
        // CLEAR_TOP clears any activities above an existing SplashActivity in the task, and
        // finishing the current activity stops back navigation from returning to the deleted
        // account's profile.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        requireActivity().finish()
    }

    private fun setClickListener() {
        backButton.setOnClickListener { activity?.onBackPressed() }
        editButton.setOnClickListener { openEditProfileFragment() }
    }


    private fun openEditProfileFragment() {
        AnalyticsUtils.logEvent("me_click_edit_profile")
        // Adds EditProfileFragment into the fl_content container; the cast throws if the host
        // activity is not a BaseActivity.
        addFragments(
            activity as BaseActivity<*>,
            EditProfileFragment.getInstance(),
            R.id.fl_content,
            true,
            false,
            true,
            true
        )
    }

    private fun setAdapter() {
        // The adapter starts with an empty list, and this fragment is passed as its click
        // listeners.
        rvAdapter = ProfileQuestionnaireAdapter(
            listOf(),
            this@ProfileQuestionnaireFragment,
            false,
            this@ProfileQuestionnaireFragment,
            this
        )
        val layoutRecycler =
            requireView().findViewById<RecyclerView>(R.id.rvProfileQuestionnaire)
        layoutRecycler?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        val adapterRecycler =
            requireView().findViewById<RecyclerView>(R.id.rvProfileQuestionnaire)
        adapterRecycler?.adapter = rvAdapter

    }

    override fun onGetProfileQuestionnaireListResponse(list: List<Cell>) {
        // Replaces all items and redraws the whole list. Every response also logs one screen_view
        // event for my_profile, so a repeated response logs it again.
        rvAdapter.setItems(list)
        rvAdapter.notifyDataSetChanged()
        AnalyticsUtils.logEvent(
            "screen_view",
            hashMapOf<String, String>(
                "screen_name" to "my_profile"
            )
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast makes this do nothing when the host is not a HomeActivity; onDetach
        // reverses it.
        val activity = activity as? HomeActivity
        activity?.hideBottomNavigation()
    }

    override fun onDetach() {
        super.onDetach()
        val activity = activity as? HomeActivity
        activity?.showBottomNavigation()
    }

    override fun onError(errorMessage: String) {}

    override fun onProfileQuestionnaireClick(questionType: String, questionIndex: Int) {
        AnalyticsUtils.logEvent(
            "me_click_onboarding_ques",
            hashMapOf<String, String>(
                "question_id" to questionIndex.toString()
            )
        )
        // Sends the question type and index as the extras questionType and questionIndex; the
        // analytics event above logs the same index as a string, so index 3 logs question_id "3".
        startActivity(
            Intent(requireContext(), EditProfileQuestionnaireActivity::class.java)
                .putExtra(
                    "questionType",
                    questionType
                )
                .putExtra(
                    "questionIndex",
                    questionIndex
                )
        )
    }

    override fun onCellClick(cell: Cell) {
        // Only DeleteAccountCell clicks open a dialog; clicks on any other cell type are ignored.
        if (cell is DeleteAccountCell) {
            showDeleteAccountPopUp()
        }
    }

    private fun showDeleteAccountPopUp() {
        DialogPopup
            .setTitle(getString(UiR.string.delete_account))
            .setMessage(getString(UiR.string.delete_account_desc))
            .setPositiveButtonText(getString(UiR.string.proceed)) {
                // Proceed leads to the password prompt, while the negative button only closes the
                // popup.
                askPassword()
            }
            .setNegativeButtonText(getString(UiR.string.cancel))
            .show(childFragmentManager)
    }

    private fun askPassword() {
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setTitle(UiR.string.enterPasswordAlertTitle)
        alertDialogBuilder.setMessage(UiR.string.enterPasswordAlertMessage)
        alertDialogBuilder.setCancelable(true)
        val editText = AppCompatEditText(requireContext())

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // The dimen_20 value is converted to whole pixels and used as both the start and end
        // margin of the field.
        val margin = resources.getDimensionPixelOffset(UiR.dimen.dimen_20)
        lp.marginStart = margin
        lp.marginEnd = margin

        editText.layoutParams = lp
        editText.gravity = Gravity.CENTER
        // TYPE_CLASS_TEXT combined with the password variation masks the typed characters.
        editText.inputType =
            InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        alertDialogBuilder.setView(editText)

        alertDialogBuilder.setPositiveButton(UiR.string.proceed) { dialog, _ ->
            dialog.dismiss()
            // Connectivity is checked after the dialog is dismissed. When offline, a toast is
            // shown and the typed password is dropped, so the user has to start again from the
            // delete cell; an empty password is still sent.
            if (viewModel.isConnected()) {
                viewModel.deleteAccount(editText.text.toString())
            } else {
                showToast(getString(R.string.noInternetTitle))
            }
        }

        alertDialogBuilder.setNegativeButton(UiR.string.cancel) { dialog, _ ->
            dialog.dismiss()
        }

        alertDialogBuilder.show()
    }

    override fun onCompleteProfileClicked() {
        openOnBoarding()
    }

    private fun openOnBoarding() {
        AnalyticsUtils.logEvent("onboarding_started")
        HubSpotManager.logHubSpotEvent("client_onboarding_started")
        // Launches OnBoardingActivity for a result under request code 43981, after logging the
        // start to analytics and HubSpot.
        startActivityForResult(
            Intent(activity, OnBoardingActivity::class.java),
            43981
        )
    }
}
