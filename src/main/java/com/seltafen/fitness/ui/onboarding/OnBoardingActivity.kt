/*
 * Runs a step-by-step onboarding questionnaire inside one activity, showing the view model's
 * question list one fragment at a time in the viewpagerOnboarding container. Each fragment is
 * chosen by the question's type and, for profile questions, by its subtype. currentFragmentIndex
 * is the shared state: onBoardingDetailsChanged installs the list and starting position, goForward
 * moves the index on and starts the next fragment, and onBackPressed moves it back. Next asks the
 * shown fragment to save, and the step forward then comes through the setOnDataUpdated callback,
 * while Skip steps forward directly. Once the index reaches the list size, the user is sent to
 * HomeActivity and a check-in is recorded, with or without photos depending on whether the photo
 * question was skipped.
 */
package com.seltafen.fitness.ui.onboarding

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnBoardingCheckinListener
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnBodyFatCalculated
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataSelected
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataUpdated
import com.seltafen.fitness.modules.profile.onboarding.model.enumeration.ElementType
import com.seltafen.fitness.modules.profile.onboarding.view.AbstractOnBoardingActivity
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.checkin.useCases.UploadCheckInImagesUseCase
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.FragmentListener
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.onboarding.fragments.BmrTileFragment
import com.seltafen.fitness.ui.onboarding.fragments.DateFragment
import com.seltafen.fitness.ui.onboarding.fragments.FlexBoxFragment
import com.seltafen.fitness.ui.onboarding.fragments.FreeTextFragment
import com.seltafen.fitness.ui.onboarding.fragments.PhotosFragment
import com.seltafen.fitness.ui.onboarding.fragments.ScaleFragment
import com.seltafen.fitness.ui.onboarding.fragments.TextFieldFragment
import com.seltafen.fitness.ui.onboarding.fragments.TileFragment
import com.seltafen.repository.data.QuestionType
import com.seltafen.repository.data.SUBTYPES
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.util.AnalyticsUtils
import kotlinx.android.synthetic.main.activity_on_boarding_user_input.*
import org.koin.android.ext.android.inject
import java.util.EnumMap
import java.util.HashMap
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Implements callback interfaces that route fragment events back here: a selection toggles Next, a
 * saved answer advances, photo and body-fat results are stored on the view model, and a shown
 * fragment refreshes the progress bar and skip buttons.
 */
class OnBoardingActivity : AbstractOnBoardingActivity(), FragmentNavigation, OnDataUpdated,
    OnBoardingCheckinListener, OnDataSelected, FragmentListener,
    OnBodyFatCalculated {

    /**
     * Holds the question list and its start position. It is lateinit, so the Next or Skip handler
     * throws UninitializedPropertyAccessException if clicked before onBoardingDetailsChanged has
     * run.
     */
    private lateinit var typeList: OnBoardingViewModel.OnBoardingDataList
    /**
     * goForward never raises this above the list size. Reaching the size is what triggers
     * completion and the check-in.
     */
    private var currentFragmentIndex: Int = 0
    /**
     * Set true by Skip on the photo question and false by Next on it. It is read once at the end
     * to decide whether the check-in carries images.
     */
    private var isUploadPhotosQuestionSkipped: Boolean = false
    /**
     * Resolved lazily through Koin on first use, which in this class happens only in
     * addAndUploadCheckInImages.
     */
    private val uploadCheckInImageUseCase by inject<UploadCheckInImagesUseCase>()

    /**
     * Reacts to any value the logout LiveData emits, without reading the Resource. It returns to
     * SplashActivity with CLEAR_TOP and finishes this activity.
     */
    private val logoutObserver = Observer<Resource<Boolean>> {
        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Stores the chosen progress photos by angle on the view model. addAndUploadCheckInImages
     * reads this map when the flow ends.
     */
    override fun onPhotoClicked(imageHashMap: EnumMap<ProgressImageType, String>) {
        viewModel.imageHashMap = imageHashMap
    }

    /**
     * Alpha and isEnabled are set together, so the half-transparent look always matches a button
     * that does not respond.
     */
    override fun onDataSelected(isTrue: Boolean) {
        if (isTrue) {
            btnNext.alpha = 1f
            btnNext.isEnabled = true
        } else {
            btnNext.alpha = 0.5f
            btnNext.isEnabled = false
        }
    }

    override fun getLayoutRes() = R.layout.activity_on_boarding_user_input

    override fun navigationBarColor(): Int = R.color.off_white

    override fun statusBarColor(): Int {
        return R.color.off_white
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observes with the activity as lifecycle owner, so LiveData drops the observer when the
        // activity is destroyed.
        viewModel.getLogoutLiveData().observe(this, logoutObserver)
    }

    /**
     * Wires Next, Skip, Skip All and Back. Next and Skip read typeList at currentFragmentIndex, so
     * they depend on the list already being installed.
     */
    override fun setBackAndForthListeners() {

        btnNext.setOnClickListener {
            // Type and subtype are captured before the save. This way the fast sign-up check at
            // the end tests the question just answered, even if saving has already moved the index
            // on.
            val type = typeList.onBoardingResourceDataList[currentFragmentIndex].type
            val subType = typeList.onBoardingResourceDataList[currentFragmentIndex].subType
            // Finds the shown fragment and asks it to save. Each cast must match the class that
            // goForward or openCurrentFragment started for this type: the as X? casts throw on a
            // mismatch, and only the free-text fallback uses as?, which yields null instead.
            when (typeList.onBoardingResourceDataList[currentFragmentIndex].type) {
                // FREE_TEXT and PROFILE questions are told apart by subtype: height uses the
                // text-field fragment, date of birth the date fragment, gender the tile fragment,
                // and anything else the free-text fragment.
                QuestionType.FREE_TEXT.value, QuestionType.PROFILE.value -> {
                    when (typeList.onBoardingResourceDataList[currentFragmentIndex].subType) {
                        SUBTYPES.HEIGHT.value -> {
                            (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as TextFieldFragment?)?.saveDataToFirestore()
                        }

                        SUBTYPES.DOB.value -> {
                            (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as DateFragment?)?.saveDataToFirestore()
                        }

                        SUBTYPES.GENDER.value -> {
                            (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as TileFragment?)?.saveDataToFirestore()
                        }

                        else -> {
                            (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as? FreeTextFragment)?.saveDataToFirestore()
                        }
                    }
                }

                // Single and multi select both use TileFragment, matching goForward.
                QuestionType.SINGLE_SELECT.value, QuestionType.MULTI_SELECT.value -> {
                    (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as TileFragment?)?.saveDataToFirestore()
                }

                QuestionType.BMR.value -> {
                    (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as BmrTileFragment?)?.saveDataToFirestore()
                }

                QuestionType.MEASURABLES.value -> {
                    (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as TextFieldFragment?)?.saveDataToFirestore()
                }

                // Answering the photo question clears any earlier skip. A user who skipped, went
                // back and then chose photos therefore gets an image check-in.
                QuestionType.PHOTOS.value -> {
                    isUploadPhotosQuestionSkipped = false
                    (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as PhotosFragment?)?.saveDataToFirestore()

                }

                QuestionType.START_DATE.value -> {
                    (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as DateFragment?)?.saveDataToFirestore()
                }

                QuestionType.SCALE.value -> {
                    (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as ScaleFragment?)?.saveDataToFirestore()
                }
            }

            // Acts only when the index already equals the list size, for example when the save
            // above moved past the last question through setOnDataUpdated. Otherwise it does
            // nothing.
            updateCheckInIfApplicable()

            // With fast sign-up on, answering the profile name question ends onboarding at once as
            // a skip, leaving the remaining questions unanswered.
            if (viewModel.fastSignUpEnabled() &&
                type == QuestionType.PROFILE.value &&
                subType == SUBTYPES.NAME.value
            ) {
                completeLater()
            }
        }

        tvSkip.setOnClickListener {
            // Skip never saves an answer. The size check keeps a click after the last question
            // from indexing past the list.
            if (typeList.onBoardingResourceDataList.size > currentFragmentIndex) {
                val type = typeList.onBoardingResourceDataList[currentFragmentIndex].type
                // A flexbox question has its pending changes undone before leaving. A photo
                // question records the skip so the end-of-flow check-in is added without images.
                if (type == ElementType.FLEXBOX.value) {
                    (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as FlexBoxFragment?)?.removeChangesOnSkip()
                } else if (type == QuestionType.PHOTOS.value) {
                    isUploadPhotosQuestionSkipped = true
                }
                // goForward runs first so that, on the last question, the index reaches the list
                // size before updateCheckInIfApplicable checks it. By then markOnboardingCompleted
                // has already started HomeActivity and called finish, which does not stop the rest
                // of this handler.
                goForward()

                updateCheckInIfApplicable()
            }
        }

        // Skip All ends onboarding straight away as skipped, whatever the current index, and adds
        // no check-in.
        tvSkipAll.setOnClickListener { completeLater() }

        btnBack.setOnClickListener {
            // Goes through onBackPressed so the index and progress bar move back along with the
            // fragment.
            onBackPressed()
        }
    }

    /**
     * Shared by Skip All and fast sign-up. It logs the skipped events, then passes true so
     * markOnboardingCompleted does not also log the completed events.
     */
    private fun completeLater() {
        KeyboardUtil.hideKeyboard(this)
        AnalyticsUtils.logEvent("onboarding_skipped")
        HubSpotManager.logHubSpotEvent("client_onboarding_skipped")
        markOnboardingCompleted(true)
    }

    private fun updateCheckInIfApplicable() {
        // The index equals the list size only once the last question has been passed. The
        // photo-skip flag then chooses between an entry with a null image map and empty file name,
        // or compressing and uploading the chosen photos.
        if (currentFragmentIndex == typeList.onBoardingResourceDataList.size) {
            if (isUploadPhotosQuestionSkipped) {
                // Both branches pass the same fixed first argument; only the image map and file
                // name differ.
                viewModel.addCheckIn("00000000", null, "")
            } else {
                addAndUploadCheckInImages()
            }
        }
    }

    private fun addAndUploadCheckInImages() {
        // A fresh random UUID names this snapshot. The same id goes to CheckInUtils for the
        // compressed images and forms the file name, which is the UUID string followed by .jpg.
        val snapshotId = UUID.randomUUID().toString()
        val compressedImageMap = CheckInUtils.getCompressedImageMap(snapshotId, viewModel.imageHashMap)
        val imageFileName = "$snapshotId.jpg"

        // The check-in is recorded with the compressed map before the upload use case runs on that
        // same map.
        viewModel.addCheckIn("00000000", compressedImageMap, imageFileName)
        uploadCheckInImageUseCase.execute(compressedImageMap)
        // The gallery receives the uncompressed paths from viewModel.imageHashMap, not the
        // compressed map.
        showImagesInGallery(viewModel.imageHashMap)
    }

    /**
     * Builds the gallery list in front, side, back order and drops missing angles.
     * TextUtils.isEmpty is true for null as well as empty, so each !! runs only on a present
     * value. With front and back set and side missing, the array is [front, back].
     */
    private fun showImagesInGallery(imageHashMap: EnumMap<ProgressImageType, String>) {
        val imageUrls = ArrayList<String>()
        if (!TextUtils.isEmpty(imageHashMap[ProgressImageType.FRONT])) {
            imageUrls.add(imageHashMap[ProgressImageType.FRONT]!!)
        }
        if (!TextUtils.isEmpty(imageHashMap[ProgressImageType.SIDE])) {
            imageUrls.add(imageHashMap[ProgressImageType.SIDE]!!)
        }
        if (!TextUtils.isEmpty(imageHashMap[ProgressImageType.BACK])) {
            imageUrls.add(imageHashMap[ProgressImageType.BACK]!!)
        }
        viewModel.showImagesInGallery(imageUrls.toTypedArray())
    }


    /**
     * Called for a saved answer. It advances to the next question, or completes onboarding if that
     * answer was the last one.
     */
    override fun setOnDataUpdated() {
        goForward()
    }

    /**
     * The increment is guarded, so the index stops at the list size; there no fragment is started
     * and onboarding is marked complete. For a list of 5, index 4 becomes 5 and
     * markOnboardingCompleted runs. A type that matches no branch still advances the index but
     * starts no fragment.
     */
    private fun goForward() {
        if (currentFragmentIndex < typeList.onBoardingResourceDataList.size) {
            currentFragmentIndex++
        }
        if (currentFragmentIndex < typeList.onBoardingResourceDataList.size) {
            when (typeList.onBoardingResourceDataList[currentFragmentIndex].type) {
                QuestionType.FREE_TEXT.value -> {
                    startFragment(
                        this, R.id.viewpagerOnboarding,
                        FreeTextFragment.newInstance(currentFragmentIndex),
                        enterAnimation = R.animator.slide_in_left,
                        exitAnimation = R.animator.slide_out_left,
                        popEnter = R.animator.slide_out_right,
                        popExit = R.animator.slide_in_right
                    )
                }

                // Measurables reuse TextFieldFragment, as does the profile height subtype. The
                // Next handler relies on this when it casts.
                QuestionType.MEASURABLES.value -> {
                    startFragment(
                        this, R.id.viewpagerOnboarding,
                        TextFieldFragment.newInstance(currentFragmentIndex),
                        enterAnimation = R.animator.slide_in_left,
                        exitAnimation = R.animator.slide_out_left,
                        popEnter = R.animator.slide_out_right,
                        popExit = R.animator.slide_in_right
                    )
                }

                // Single and multi select both open TileFragment, so the Next handler can save
                // either with the same cast.
                QuestionType.SINGLE_SELECT.value -> {
                    startFragment(
                        this, R.id.viewpagerOnboarding,
                        TileFragment.newInstance(currentFragmentIndex),
                        enterAnimation = R.animator.slide_in_left,
                        exitAnimation = R.animator.slide_out_left,
                        popEnter = R.animator.slide_out_right,
                        popExit = R.animator.slide_in_right
                    )
                }

                QuestionType.MULTI_SELECT.value -> {
                    startFragment(
                        this, R.id.viewpagerOnboarding,
                        TileFragment.newInstance(currentFragmentIndex),
                        enterAnimation = R.animator.slide_in_left,
                        exitAnimation = R.animator.slide_out_left,
                        popEnter = R.animator.slide_out_right,
                        popExit = R.animator.slide_in_right
                    )
                }

                QuestionType.BMR.value -> {
                    startFragment(
                        this, R.id.viewpagerOnboarding,
                        BmrTileFragment.newInstance(currentFragmentIndex),
                        enterAnimation = R.animator.slide_in_left,
                        exitAnimation = R.animator.slide_out_left,
                        popEnter = R.animator.slide_out_right,
                        popExit = R.animator.slide_in_right
                    )
                }

                // Profile questions choose their fragment by subtype, using the same mapping the
                // Next handler uses to find the fragment again when saving.
                QuestionType.PROFILE.value -> {
                    when (typeList.onBoardingResourceDataList[currentFragmentIndex].subType) {
                        SUBTYPES.HEIGHT.value -> {
                            startFragment(
                                this, R.id.viewpagerOnboarding, TextFieldFragment.newInstance(
                                    currentFragmentIndex
                                ),
                                enterAnimation = R.animator.slide_in_left,
                                exitAnimation = R.animator.slide_out_left,
                                popEnter = R.animator.slide_out_right,
                                popExit = R.animator.slide_in_right
                            )

                        }

                        SUBTYPES.DOB.value -> {
                            startFragment(
                                this, R.id.viewpagerOnboarding,
                                DateFragment.newInstance(currentFragmentIndex),
                                enterAnimation = R.animator.slide_in_left,
                                exitAnimation = R.animator.slide_out_left,
                                popEnter = R.animator.slide_out_right,
                                popExit = R.animator.slide_in_right
                            )
                        }

                        SUBTYPES.GENDER.value -> {
                            startFragment(
                                this, R.id.viewpagerOnboarding,
                                TileFragment.newInstance(currentFragmentIndex),
                                enterAnimation = R.animator.slide_in_left,
                                exitAnimation = R.animator.slide_out_left,
                                popEnter = R.animator.slide_out_right,
                                popExit = R.animator.slide_in_right
                            )
                        }

                        else -> {
                            startFragment(
                                this, R.id.viewpagerOnboarding,
                                FreeTextFragment.newInstance(currentFragmentIndex),
                                enterAnimation = R.animator.slide_in_left,
                                exitAnimation = R.animator.slide_out_left,
                                popEnter = R.animator.slide_out_right,
                                popExit = R.animator.slide_in_right
                            )
                        }
                    }
                }

                QuestionType.PHOTOS.value -> {
                    startFragment(
                        this, R.id.viewpagerOnboarding,
                        PhotosFragment.newInstance(currentFragmentIndex),
                        enterAnimation = R.animator.slide_in_left,
                        exitAnimation = R.animator.slide_out_left,
                        popEnter = R.animator.slide_out_right,
                        popExit = R.animator.slide_in_right
                    )
                }

                QuestionType.START_DATE.value -> {
                    startFragment(
                        this, R.id.viewpagerOnboarding,
                        DateFragment.newInstance(currentFragmentIndex),
                        enterAnimation = R.animator.slide_in_left,
                        exitAnimation = R.animator.slide_out_left,
                        popEnter = R.animator.slide_out_right,
                        popExit = R.animator.slide_in_right
                    )
                }

                QuestionType.SCALE.value -> {
                    startFragment(
                        this, R.id.viewpagerOnboarding,
                        ScaleFragment.newInstance(currentFragmentIndex),
                        enterAnimation = R.animator.slide_in_left,
                        exitAnimation = R.animator.slide_out_left,
                        popEnter = R.animator.slide_out_right,
                        popExit = R.animator.slide_in_right
                    )
                }
            }
        } else {
            // Reached only when the index equals the list size, that is, after the last question.
            markOnboardingCompleted()
        }
    }

    /**
     * isSkipped defaults to false for the normal end reached through goForward, and only then are
     * the completed events sent; skip paths log their own events in completeLater. In every case
     * the flag is saved, HomeActivity is started with CLEAR_TOP and this activity finishes.
     */
    private fun markOnboardingCompleted(isSkipped: Boolean = false) {
        viewModel.updateOnBoardingComplete(isSkipped)
        if (!isSkipped) {
            HubSpotManager.logHubSpotEvent("client_onboarding_completed")
            AnalyticsUtils.logEvent("onboarding_completed")
        }
        startActivity(Intent(this, HomeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // The keyboard is forced hidden when a photo, date, tile or BMR fragment attaches.
        // Text-field, free-text and scale fragments are not in this check, so the keyboard is left
        // as it is for them.
        if (fragment is PhotosFragment || fragment is DateFragment || fragment is TileFragment ||
            fragment is BmrTileFragment
        ) {
            KeyboardUtil.alwaysHideKeyboard(this)
        }
    }

    override fun onBoardingDetailsChanged(typeList: OnBoardingViewModel.OnBoardingDataList) {
        this.typeList = typeList
        // Both branches of this conditional yield startPos, so a start at 0 behaves like any
        // other. The fragments up to that position are then re-created.
        currentFragmentIndex = if (typeList.startPos == 0) 0 else typeList.startPos
        openCurrentFragment(typeList)
    }

    // Rebuilds the back stack with every question up to and including the current one
    private fun openCurrentFragment(typeList: OnBoardingViewModel.OnBoardingDataList) {
        // Used as the exclusive upper bound below, so the current question itself is included.
        val currentIndex = currentFragmentIndex + 1

        // Fragments are started in order from the first question. Every one except the current
        // gets true as its second argument, and getOrNull skips positions past the list end. For
        // startPos 2 this starts fragments 0, 1 and 2 with flags true, true, false.
        for (i in 0 until currentIndex) {
            typeList.onBoardingResourceDataList.getOrNull(i)?.let {
                // Unlike goForward, most branches here pass no enter or pop-exit animation. Only
                // date of birth, gender, start date and scale pass all four.
                when (it.type) {
                    QuestionType.FREE_TEXT.value -> {
                        startFragment(
                            this, R.id.viewpagerOnboarding,
                            FreeTextFragment.newInstance(i, i != currentFragmentIndex),
                            exitAnimation = R.animator.slide_out_left,
                            popEnter = R.animator.slide_out_right
                        )
                    }

                    QuestionType.MEASURABLES.value -> {
                        startFragment(
                            this, R.id.viewpagerOnboarding,
                            TextFieldFragment.newInstance(i, i != currentFragmentIndex),
                            exitAnimation = R.animator.slide_out_left,
                            popEnter = R.animator.slide_out_right
                        )
                    }

                    QuestionType.SINGLE_SELECT.value -> {
                        startFragment(
                            this, R.id.viewpagerOnboarding,
                            TileFragment.newInstance(i, i != currentFragmentIndex),
                            exitAnimation = R.animator.slide_out_left,
                            popEnter = R.animator.slide_out_right
                        )
                    }

                    QuestionType.MULTI_SELECT.value -> {
                        startFragment(
                            this, R.id.viewpagerOnboarding,
                            TileFragment.newInstance(i, i != currentFragmentIndex),
                            exitAnimation = R.animator.slide_out_left,
                            popEnter = R.animator.slide_out_right
                        )
                    }

                    QuestionType.BMR.value -> {
                        startFragment(
                            this, R.id.viewpagerOnboarding,
                            BmrTileFragment.newInstance(i, i != currentFragmentIndex),
                            exitAnimation = R.animator.slide_out_left,
                            popEnter = R.animator.slide_out_right
                        )
                    }

                    QuestionType.PROFILE.value -> {
                        // Same subtype-to-fragment mapping as goForward and the Next handler.
                        when (typeList.onBoardingResourceDataList[i].subType) {
                            SUBTYPES.HEIGHT.value -> {
                                startFragment(
                                    this, R.id.viewpagerOnboarding,
                                    TextFieldFragment.newInstance(
                                        i,
                                        i != currentFragmentIndex
                                    ),
                                    exitAnimation = R.animator.slide_out_left,
                                    popEnter = R.animator.slide_out_right
                                )
                            }

                            SUBTYPES.DOB.value -> {
                                startFragment(
                                    this, R.id.viewpagerOnboarding,
                                    DateFragment.newInstance(i, i != currentFragmentIndex),
                                    enterAnimation = R.animator.slide_in_left,
                                    exitAnimation = R.animator.slide_out_left,
                                    popEnter = R.animator.slide_out_right,
                                    popExit = R.animator.slide_in_right
                                )
                            }

                            SUBTYPES.GENDER.value -> {
                                startFragment(
                                    this, R.id.viewpagerOnboarding,
                                    TileFragment.newInstance(i, i != currentFragmentIndex),
                                    enterAnimation = R.animator.slide_in_left,
                                    exitAnimation = R.animator.slide_out_left,
                                    popEnter = R.animator.slide_out_right,
                                    popExit = R.animator.slide_in_right
                                )
                            }

                            else -> {
                                startFragment(
                                    this, R.id.viewpagerOnboarding,
                                    FreeTextFragment.newInstance(i, i != currentFragmentIndex),
                                    exitAnimation = R.animator.slide_out_left,
                                    popEnter = R.animator.slide_out_right
                                )
                            }
                        }
                    }

                    QuestionType.PHOTOS.value -> {
                        startFragment(
                            this, R.id.viewpagerOnboarding,
                            PhotosFragment.newInstance(i, i != currentFragmentIndex),
                            exitAnimation = R.animator.slide_out_left,
                            popEnter = R.animator.slide_out_right
                        )
                    }

                    QuestionType.START_DATE.value -> {
                        startFragment(
                            this, R.id.viewpagerOnboarding,
                            DateFragment.newInstance(
                                i, i != currentFragmentIndex
                            ),
                            enterAnimation = R.animator.slide_in_left,
                            exitAnimation = R.animator.slide_out_left,
                            popEnter = R.animator.slide_out_right,
                            popExit = R.animator.slide_in_right
                        )
                    }

                    QuestionType.SCALE.value -> {
                        startFragment(
                            this, R.id.viewpagerOnboarding,
                            ScaleFragment.newInstance(i, i != currentFragmentIndex),
                            enterAnimation = R.animator.slide_in_left,
                            exitAnimation = R.animator.slide_out_left,
                            popEnter = R.animator.slide_out_right,
                            popExit = R.animator.slide_in_right
                        )
                    }
                }
            }
        }
    }

    /**
     * Refreshes the controls for currentFragmentIndex and sets the bar from progress, which every
     * caller here passes as that same index.
     */
    private fun updateProgressDetails(progress: Int) {
        // Back is hidden on the first question, though the system back key still reaches
        // onBackPressed.
        if (currentFragmentIndex == 0) btnBack.visibility =
            View.INVISIBLE else btnBack.visibility = View.VISIBLE
        tvSkip.apply {
            // Skip shows only for an existing question whose optional flag is exactly true; null
            // counts as required.
            if (typeList.onBoardingResourceDataList.size > currentFragmentIndex &&
                typeList.onBoardingResourceDataList[currentFragmentIndex].optional == true
            )
                visibility = View.VISIBLE else visibility = View.INVISIBLE
        }

        // Like the Skip check above, an index past the end matches no question, so Skip All is
        // shown.
        if (typeList.onBoardingResourceDataList.getOrNull(currentFragmentIndex)?.type == QuestionType.PROFILE.value) {
            // On the profile name question Skip All is hidden. For a new user Skip is hidden too,
            // overriding the optional check above.
            if(  typeList.onBoardingResourceDataList[currentFragmentIndex].subType == SUBTYPES.NAME.value )
            {
                tvSkipAll.visibility = View.INVISIBLE
                if(viewModel.isNewUser)
                    tvSkip.visibility = View.INVISIBLE
            }
            else{
                // Skip All is re-enabled and restyled on every other question, undoing the hidden
                // state left by the name question.
                tvSkipAll.isEnabled = true
                tvSkipAll.setTextColor(ContextCompat.getColor(this, R.color.black))
                tvSkipAll.visibility = View.VISIBLE
            }
        } else {
            tvSkipAll.isEnabled = true
            tvSkipAll.setTextColor(ContextCompat.getColor(this, R.color.black))
            tvSkipAll.visibility = View.VISIBLE
        }

        // The bar shows a percentage of the list size, with max fixed at 100.
        val max = typeList.onBoardingResourceDataList.size
        progressOnBoarding.max = 100
        // For 8 questions at index 3 this is 3 / 8 = 37.5 percent, which rounds to 38.
        val roundedDecimalFragmentIndex = ((progress.toFloat() / max.toFloat()) * 100).roundToInt()
        // A result of zero becomes 2, so the first question still shows a sliver of progress.
        val converted = if (roundedDecimalFragmentIndex == 0) 2 else roundedDecimalFragmentIndex
        progressOnBoarding.progress = converted
    }

    override fun onBackPressed() {
        // The index moves back and the controls refresh before the framework handles the back
        // press. On the first question the activity is finished instead.
        if (currentFragmentIndex != 0) {
            currentFragmentIndex--
            updateProgressDetails(currentFragmentIndex)
        } else {
            finish()
        }
        // Runs in both branches. The framework pops the fragment back stack if it has entries and
        // otherwise finishes the activity.
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Hides the keyboard before the activity is torn down.
        KeyboardUtil.alwaysHideKeyboard(this)
        super.onDestroy()
    }

    override fun onFragmentShowed() {
        // Called when a question fragment is shown; it refreshes Back, Skip, Skip All and the bar
        // for the current index.
        updateProgressDetails(currentFragmentIndex)
    }

    override fun onCalculated(value: String, data: HashMap<SUBTYPES, Double?>) {
        // The value string goes only to a text-field fragment showing the body-fat measurable. The
        // measurement map is stored on the view model in every case.
        if (typeList.onBoardingResourceDataList[currentFragmentIndex].type == QuestionType.MEASURABLES.value) {
            if (typeList.onBoardingResourceDataList[currentFragmentIndex].subType == SUBTYPES.BODY_FAT.value) {
                (supportFragmentManager.findFragmentById(R.id.viewpagerOnboarding) as TextFieldFragment?)?.onCalculated(
                    value
                )
            }
        }
        viewModel.setBodyFatMeasurementValues(data)
    }

    override fun logout() {
        // Starts logout in the view model. The result arrives through logoutObserver, which sends
        // the user to SplashActivity.
        viewModel.logout()
    }
}
