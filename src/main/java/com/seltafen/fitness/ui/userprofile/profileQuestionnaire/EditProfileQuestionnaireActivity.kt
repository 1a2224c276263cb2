/*
 * Shows a single onboarding question so it can be edited from the user profile. The launching
 * intent supplies "questionIndex" and "questionType". When onBoardingDetailsChanged receives the
 * question list, it keeps that list and places the matching fragment in fl_content. Pressing save
 * hides the keyboard, uses the stored question's type and subtype to pick which fragment class to
 * ask to save, and then logs an analytics event. setOnDataUpdated closes the screen, and any
 * logout result restarts the app at SplashActivity.
 */
package com.seltafen.fitness.ui.userprofile.profileQuestionnaire

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataSelected
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataUpdated
import com.seltafen.fitness.modules.profile.onboarding.view.AbstractOnBoardingActivity
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.onboarding.SplashActivity
import com.seltafen.fitness.ui.onboarding.fragments.BmrTileFragment
import com.seltafen.fitness.ui.onboarding.fragments.DateFragment
import com.seltafen.fitness.ui.onboarding.fragments.FreeTextFragment
import com.seltafen.fitness.ui.onboarding.fragments.PhotosFragment
import com.seltafen.fitness.ui.onboarding.fragments.ScaleFragment
import com.seltafen.fitness.ui.onboarding.fragments.TextFieldFragment
import com.seltafen.fitness.ui.onboarding.fragments.TileFragment
import com.seltafen.repository.data.QuestionType
import com.seltafen.repository.data.SUBTYPES
import com.seltafen.repository.util.AnalyticsUtils

class EditProfileQuestionnaireActivity : AbstractOnBoardingActivity(), FragmentNavigation, OnDataSelected, OnDataUpdated {
    /**
     * Stays null until onBoardingDetailsChanged runs. While it is null, every type comparison in
     * saveCurrentAnswer is against null and fails, so nothing is saved and the event carries an
     * empty question_id.
     */
    private var typeList: OnBoardingViewModel.OnBoardingDataList? = null

    /**
     * Reacts to every emission, whatever the Resource holds. FLAG_ACTIVITY_CLEAR_TOP removes
     * activities above an existing SplashActivity in the task, and finish() also closes this
     * screen.
     */
    private val logoutObserver = Observer<Resource<Boolean>> {
        val intent = Intent(this@EditProfileQuestionnaireActivity, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observing with this activity as lifecycle owner means logout callbacks arrive only while
        // it is active and stop once it is destroyed.
        viewModel.getLogoutLiveData().observe(this, logoutObserver)
        findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
    }

    override fun setBackAndForthListeners() {
        // Saving is the only navigation action wired to a button on this screen.
        findViewById<AppCompatImageButton>(R.id.tv_save).setOnClickListener {
            saveCurrentAnswer()
        }
    }

    /**
     * Each branch casts fl_content's fragment to the class that onBoardingDetailsChanged would
     * create for that question, so the two methods must stay in step. The nullable cast turns an
     * empty container into a skipped call. FREE_TEXT and PROFILE questions are split further by
     * subtype, so a HEIGHT question goes to TextFieldFragment even though its type is free text.
     */
    private fun saveCurrentAnswer() {
        KeyboardUtil.hideKeyboard(this)
        // Must read the same extra that onBoardingDetailsChanged used, so the list entry matches
        // the fragment on screen. The default is -1.
        val currentPosition = intent.getIntExtra("questionIndex", -1)
        if (typeList?.onBoardingResourceDataList?.get(currentPosition)?.type == QuestionType.FREE_TEXT.value || typeList?.onBoardingResourceDataList?.get(currentPosition)?.type == QuestionType.PROFILE.value) {
            if (typeList?.onBoardingResourceDataList?.get(currentPosition)?.subType == SUBTYPES.HEIGHT.value) {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as TextFieldFragment?
                fragment?.saveDataToFirestore()
            } else if (typeList?.onBoardingResourceDataList?.get(currentPosition)?.subType == SUBTYPES.DOB.value) {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as DateFragment?
                fragment?.saveDataToFirestore()
            } else if (typeList?.onBoardingResourceDataList?.get(currentPosition)?.subType == SUBTYPES.GENDER.value) {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as TileFragment?
                fragment?.saveDataToFirestore()
            } else {
                val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as FreeTextFragment?
                fragment?.saveDataToFirestore()
            }
        } else if (typeList?.onBoardingResourceDataList?.get(currentPosition)?.type == QuestionType.SINGLE_SELECT.value || typeList?.onBoardingResourceDataList?.get(currentPosition)?.type == QuestionType.MULTI_SELECT.value) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as TileFragment?
            fragment?.saveDataToFirestore()
        } else if (typeList?.onBoardingResourceDataList?.get(currentPosition)?.type == QuestionType.MEASURABLES.value) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as TextFieldFragment?
            fragment?.saveDataToFirestore()
        } else if (typeList?.onBoardingResourceDataList?.get(currentPosition)?.type == QuestionType.PHOTOS.value) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as PhotosFragment?
            fragment?.saveDataToFirestore()
        } else if (typeList?.onBoardingResourceDataList?.get(currentPosition)?.type == QuestionType.START_DATE.value) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as DateFragment?
            fragment?.saveDataToFirestore()
        } else if (typeList?.onBoardingResourceDataList?.get(currentPosition)?.type == QuestionType.SCALE.value) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as ScaleFragment?
            fragment?.saveDataToFirestore()
        } else if (typeList?.onBoardingResourceDataList?.get(currentPosition)?.type == QuestionType.BMR.value) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fl_content) as BmrTileFragment?
            fragment?.saveDataToFirestore()
        }
        // The value sent as question_id is the question's type string, not an index. It becomes ""
        // when the list or the entry is missing.
        AnalyticsUtils.logEvent("me_updated_onboarding_answer", hashMapOf("question_id" to (typeList?.onBoardingResourceDataList?.get(currentPosition)?.type ?: "")))
    }

    /**
     * The list comes from the caller, but the fragment choice comes from the intent's
     * questionType. Only FREE_TEXT, SINGLE_SELECT, MULTI_SELECT, SCALE and BMR add a fragment
     * here; any other type leaves fl_content as it was. replaceFragment = true means a repeated
     * call swaps the fragment instead of stacking a new one.
     */
    override fun onBoardingDetailsChanged(typeList: OnBoardingViewModel.OnBoardingDataList) {
        this.typeList = typeList
        val currentPosition = intent.getIntExtra("questionIndex", -1)
        val questionType = intent.getStringExtra("questionType")

        if (questionType == QuestionType.FREE_TEXT.value) {
            val fragment = FreeTextFragment.newInstance(currentPosition)
            addFragments(this, fragment, R.id.fl_content, false, replaceFragment = true, animation = false)
        } else if (questionType == QuestionType.SINGLE_SELECT.value) {
            val fragment = TileFragment.newInstance(currentPosition)
            addFragments(this, fragment, R.id.fl_content, false, replaceFragment = true, animation = false)
        } else if (questionType == QuestionType.MULTI_SELECT.value) {
            val fragment = TileFragment.newInstance(currentPosition)
            addFragments(this, fragment, R.id.fl_content, false, replaceFragment = true, animation = false)
        } else if (questionType == QuestionType.SCALE.value) {
            val fragment = ScaleFragment.newInstance(currentPosition)
            addFragments(this, fragment, R.id.fl_content, false, replaceFragment = true, animation = false)
        } else if (questionType == QuestionType.BMR.value) {
            val fragment = BmrTileFragment.newInstance(currentPosition)
            addFragments(this, fragment, R.id.fl_content, false, replaceFragment = true, animation = false)
        }
    }

    /**
     * Selection changes are ignored; nothing is saved until the save button is pressed.
     */
    override fun onDataSelected(isChecked: Boolean) {
    }

    /**
     * Called once a fragment reports its answer updated, which ends the edit and returns to the
     * previous screen.
     */
    override fun setOnDataUpdated() {
        finish()
    }

    /**
     * The result of logging out reaches this screen through logoutObserver, registered in
     * onCreate.
     */
    override fun logout() {
        viewModel.logout()
    }

    /**
     * This layout must contain fl_content, iv_back and tv_save, because this class looks each of
     * them up by id.
     */
    override fun getLayoutRes(): Int {
        return R.layout.acitivity_edit_profile_questionnaire
    }
}
