/*
 * Loads an onboarding questionnaire and the user's stored answers in two separate coroutines, and
 * once both have arrived merges them into a list of question models plus a resume position,
 * published through listData. The per-screen getters then read the question at a given index from
 * the filtered onboardingData and prefill it from userData's onboardingResponseMap, so
 * fetchBoardingList must have completed before any getter is called, or the lateinit properties
 * throw. Save methods wrap answers in nested maps for the update use cases and mirror them into
 * the local userData so later getters see them. The class also handles plan dates, check-ins,
 * body-fat prefill, string lists in SharedPreferences, and exclusive-login validation with logout.
 */
package com.seltafen.fitness.modules.profile.onboarding.viewmodel

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.modules.checkin.useCase.UploadCheckInUseCase
import com.seltafen.fitness.modules.checkin.viewmodel.BaseQuestionViewModel
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateOnBoardingBmrUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateOnBoardingUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateOnboardingComplete
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdatePlanDateUseCase
import com.seltafen.fitness.modules.profile.onboarding.useCases.UpdateProfileUseCase
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.BmrOptions
import com.seltafen.repository.data.OnBoardingData
import com.seltafen.repository.data.QuestionType
import com.seltafen.repository.data.SUBTYPES
import com.seltafen.repository.data.User
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.DataSingletonHolder
import com.google.firebase.firestore.FieldValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date
import java.util.EnumMap
import java.util.UUID

/**
 * Backs the onboarding question screens; the use cases injected here receive every write, while
 * reads come from the repositories and the singleton holder.
 */
class OnBoardingViewModel(
    val appli: Application,
    private val updateOnBoardingUseCase: UpdateOnBoardingUseCase,
    private val updateOnBoardingBmrUseCase: UpdateOnBoardingBmrUseCase,
    internal val uploadCheckInUseCase: UploadCheckInUseCase,
    private val updateProfileUseCase: UpdateProfileUseCase,
    private val updatePlanDateUseCase: UpdatePlanDateUseCase,
    private val preference: SharedPreferences,
    private val appPreference: AppPreference,
    private val onBoardingCompleteUseCase: UpdateOnboardingComplete
) : BaseQuestionViewModel(appli) {

    /**
     * After loading this holds only the filtered and retyped questions, so every index passed to
     * the getters refers to that filtered list, not to the raw questionnaire.
     */
    private lateinit var onboardingData: Resource<OnBoardingData>
    /**
     * Its onboardingResponseMap is changed in memory by updateUserData, so answers saved in this
     * session show up without reloading.
     */
    lateinit var userData: Resource<User>
    private val dataSingletonHolder = DataSingletonHolder.getInstance()
    /**
     * Receives either the merged question list or an error Resource; fetchBoardingList treats any
     * existing value as "already loaded".
     */
    private val listData = MediatorLiveData<Resource<OnBoardingDataList>>()

    /**
     * Counts the leading questions that already have answers, e.g. answers for the first two of
     * five questions give 2.
     */
    var startPos = 0
    /**
     * Keyed by question subType strings and read back through getValueFromMap.
     */
    internal var measurableMap = HashMap<String, Double>()
    var isNewUser = false

    /**
     * Local fallback measurements used by getPrefilledDataForBodyFat when the questionnaire has no
     * answer for a subType.
     */
    private var bodyFatMap = HashMap<SUBTYPES, Double?>()
    var planStartDate: Date? = null

    private val logoutLiveData = MutableLiveData<Resource<Boolean>>()
    val trainerLiveData: LiveData<Resource<TrainerWrap>>? = TrainerRepository.getCurrent()
    fun getLogoutLiveData(): LiveData<Resource<Boolean>> = logoutLiveData


    /**
     * Collects the class names of the sources that finished loading; being a set, a repeated name
     * does not grow it, so size 2 means both questionnaire and user data are in.
     */
    var sourceCount = mutableSetOf<String>()

    var imageHashMap: EnumMap<ProgressImageType, String> =
        EnumMap(ProgressImageType::class.java)
    /**
     * The token lives in AppPreference and is compared against the server copy in
     * validateExclusiveLogin.
     */
    fun getExclusiveToken(): String {
        return appPreference.exclusiveLoginToken
    }

    fun setExclusiveToken(token: String) {
        appPreference.exclusiveLoginToken = token
    }

    /**
     * Takes only the first stored answer and only if it is a String; otherwise the value is empty.
     * An index outside the filtered question list throws.
     */
    fun getPhotoData(index: Int): PhotoResourceData {
        val photoList = onboardingData.data()?.questions?.get(index)
        val response =
            (userData.data()?.onboardingResponseMap?.get(photoList?.id)?.get(0) as? String) ?: ""
        return PhotoResourceData(
            photoList?.id,
            photoList?.title,
            photoList?.front,
            photoList?.side,
            photoList?.back,
            photoList?.optional,
            photoList?.type,
            response
        )
    }



    /**
     * Flags copied from the question telling the photo screen which views (front, side, back) to
     * request and whether the step may be skipped.
     */
    data class PhotoResourceData(
        var id: String?,
        var title: String? = "",
        var front: Boolean? = false,
        var side: Boolean? = false,
        var back: Boolean? = false,
        var optional: Boolean? = false,
        var type: String? = "",
        var value: String? = ""
    )

    /*
    * return all data for tile fragment
    * */
    fun getTileData(index: Int): OnBoardingDataModel {
        /**
         * Every stored answer element is cast to String, so a non-String element in the list
         * throws ClassCastException.
         */
        val tileDataList = onboardingData.data()?.questions?.get(index)
        val list = ArrayList<String>()
        val value =
            userData.data()?.onboardingResponseMap?.get(tileDataList?.id)
        if (value != null) {
            for (i in value.indices) {
                list.add(value[i] as String)
            }
        }
        return OnBoardingDataModel(
            tileDataList?.id ?: "",
            tileDataList?.enableUserText ?: false,
            tileDataList?.options?.toMutableList(),
            title = tileDataList?.title,
            type = tileDataList?.type,
            subType = tileDataList?.subType,
            valueList = list
        )
    }

    /**
     * Options and title come from the trainer's BMR configuration keyed by the question's subType;
     * with no matching configuration the options are empty and the title is blank.
     */
    fun getBMRTileData(index: Int): BmrDataModel {
        val tileDataList = onboardingData.data()?.questions?.get(index)
        var optionList = listOf<BmrOptions>()
        var title = ""
        TrainerRepository.trainer?.trainer?.bmr?.get(tileDataList?.subType)
            ?.let {
                it.options?.let { options ->
                    optionList = options.toMutableList()
                }
                title = it.text ?: ""
            }.also {
                val list: MutableList<BmrOptions> = mutableListOf()
                val value =
                    userData.data()?.onboardingResponseMap?.get(tileDataList?.id)
                if (value != null) {
                    for (i in value.indices) {
                        // Answers saved in this session are BmrOptions objects, while loaded
                        // answers are maps; a map is matched to a configured option by its "id",
                        // e.g. stored {id: "a"} with options a and b yields option a, and ids with
                        // no match are dropped.
                        if (value[i] is BmrOptions) {
                            list.add(value[i] as BmrOptions)
                        } else {
                            val data = value[i] as HashMap<*, *>
                            optionList.firstOrNull { bmrOptions -> bmrOptions.id == data["id"] }
                                ?.let {
                                    list.add(it)
                                }
                        }
                    }
                }
                return BmrDataModel(
                    tileDataList?.id ?: "",
                    optionList,
                    title = title,
                    type = tileDataList?.type,
                    subType = tileDataList?.subType,
                    valueList = list
                )
            }
    }


    /**
     * Prefills with the first stored answer when it is a String, otherwise an empty value.
     */
    fun getTextFieldData(index: Int): OnBoardingDataModel {
        val textFieldDataList = onboardingData.data()?.questions?.get(index)
        val tempValue =
            (userData.data()?.onboardingResponseMap?.get(textFieldDataList?.id)?.get(0) as? String)
                ?: ""
        return OnBoardingDataModel(
            id = textFieldDataList?.id ?: "",
            optional = textFieldDataList?.optional,
            subType = textFieldDataList?.subType,
            title = textFieldDataList?.title,
            type = textFieldDataList?.type,
            visible = textFieldDataList?.visible,
            value = tempValue
        )
    }

    /*
    * return all data for Scale Fragment
    * */
    fun getScaleData(index: Int): ScaleModel {
        // Missing bounds fall back: min becomes "1", max becomes the text of step (step 5 with no
        // max gives "5"), and step defaults to 2.
        val scaleDataList = onboardingData.data()?.questions?.get(index)
        val tempValue =
            userData.data()?.onboardingResponseMap?.get(scaleDataList?.id)?.get(0)
        val value: String = tempValue as? String ?: ""
        return ScaleModel(
            id = scaleDataList?.id ?: "",
            title = scaleDataList?.title,
            type = scaleDataList?.type,
            subType = scaleDataList?.subType,
            visible = scaleDataList?.visible,
            value = value,
            min = scaleDataList?.min ?: "1",
            max = scaleDataList?.max ?: (scaleDataList?.step.toString()),
            step = scaleDataList?.step ?: 2
        )
    }

    /*
    * return all data for free text fragment
    * */
    fun getFreeTextData(index: Int): OnBoardingDataModel {
        // Only the first stored answer is used, and a non-String answer becomes empty.
        val freeTextDataList = onboardingData.data()?.questions?.get(index)
        val value =
            userData.data()?.onboardingResponseMap?.get(freeTextDataList?.id)?.get(0)
        return OnBoardingDataModel(
            id = freeTextDataList?.id ?: "",
            optional = freeTextDataList?.optional,
            title = freeTextDataList?.title,
            subType = freeTextDataList?.subType,
            value = value as? String ?: ""
        )
    }

    /**
     * Loading starts only while listData is empty, so a second call, e.g. after a screen rotation,
     * reuses the published result.
     */
    fun fetchBoardingList() {
        if (listData.value == null) {
            getBoardingData()
        }
    }

    fun getOnBoardingList(): MediatorLiveData<Resource<OnBoardingDataList>> {
        return listData
    }

    fun getCurrentUserLiveData(): LiveData<Resource<UserWrap>> {
        return UserRepository.getCurrent()
    }

    /**
     * False when any link in the trainer config chain is missing.
     */
    fun fastSignUpEnabled(): Boolean {
        return TrainerRepository.trainer?.trainer?.appConfig
            ?.obConfig?.fastSignup == true
    }

    /**
     * The two loads run as independent coroutines; whichever finishes second sees sourceCount
     * reach 2 and builds the list, and either failure publishes an error instead.
     */
    private fun getBoardingData() {
        viewModelScope.launch {
            onboardingData = getUserQuestionnaire()
            if (onboardingData.isSuccessful()) {
                val list = onboardingData.data()?.questions
                // A question with no visible flag counts as hidden, and only types matching a
                // known QuestionType value are kept.
                val filteredList = list?.filter { question ->
                    question.visible ?: false
                }?.filter { question ->
                    QuestionType.values().map {
                        it.getValue()
                    }.contains(question.type)
                }?.toMutableList()
                // Single-select questions with a BMR activity, diet or goal subType are retyped in
                // place to BMR so they are shown on the BMR screen.
                filteredList?.forEach { question ->
                    if (question.type == QuestionType.SINGLE_SELECT.getValue()) {
                        if (question.subType == SUBTYPES.BMR_ACTIVITY.getValue() || question.subType == SUBTYPES.BMR_DIET.getValue() || question.subType == SUBTYPES.BMR_GOAL.getValue()
                        ) {
                            question.type = QuestionType.BMR.getValue()
                        }
                    }
                }
                // Replacing the questionnaire with the filtered list keeps getter indices aligned
                // with the positions in the published list.
                onboardingData = Resource(
                    OnBoardingData(
                        filteredList
                    )
                )
                sourceCount.add(OnBoardingData::class.java.name)
                if (sourceCount.size == 2) {
                    getTypeList()
                }
            } else {
                listData.setValue(Resource(java.lang.Exception("SOMETHING WENT WRONG")))
            }
        }
        viewModelScope.launch {
            userData = dataSingletonHolder.getUserDataForOnBoarding()
            if (userData.isSuccessful()) {
                sourceCount.add(User::class.java.name)
                if (sourceCount.size == 2) {
                    getTypeList()
                }
            } else {
                listData.setValue(Resource(java.lang.Exception("SOMETHING WENT WRONG")))
            }
        }
    }

    /**
     * A per-user override questionnaire is used when it has at least one question; otherwise the
     * shared questionnaire from the singleton holder is fetched.
     */
    private suspend fun getUserQuestionnaire(): Resource<OnBoardingData> {
        return if (UserRepository.getCurrentUser()?.user?.overrides
                ?.questionnaire?.questions.isNullOrEmpty()
        ) {
            dataSingletonHolder.getOnBoardingData()
        } else Resource(
            UserRepository.getCurrentUser()?.user?.overrides
                ?.questionnaire
        )
    }

    /**
     * Builds one model per filtered question with id, type, subType and optional; a question with
     * a null id or type throws through the non-null assertions.
     */
    private fun getTypeList() {
        val onBoardingDataList = OnBoardingDataList()
        startPos = 0
        for (i in 0 until onboardingData.data()?.questions!!.size) {
            val onBoardingDataModel = OnBoardingDataModel()
            onBoardingDataModel.id = onboardingData.data()?.questions!![i].id!!
            onBoardingDataModel.type = onboardingData.data()?.questions!![i].type!!
            onBoardingDataModel.subType = onboardingData.data()?.questions!![i].subType
            onBoardingDataModel.optional = onboardingData.data()?.questions!![i].optional
            onBoardingDataList.onBoardingResourceDataList.add(onBoardingDataModel)
        }
        // The resume position is the count of consecutive answered questions from the start,
        // stopping at the first one without an entry in the response map.
        if (userData.data()!!
                .onboardingResponseMap != null
        ) {
            for (i in 0 until onboardingData.data()?.questions!!.size) {
                if (!userData.data()!!
                        .onboardingResponseMap!!.containsKey(
                            onboardingData.data()?.questions!![i].id
                        )
                ) {
                    // When every question already has an answer the loop never breaks, so the
                    // list's startPos stays 0 while the startPos field equals the question count.
                    onBoardingDataList.startPos = startPos
                    break
                } else {
                    startPos++
                }
            }
        }
        onBoardingDataList.onBoardingResourceDataList =
            onBoardingDataList.onBoardingResourceDataList
        listData.setValue(Resource(onBoardingDataList))
    }


    /*
    * Store on boarding answer in Firestore
    * */
    fun saveOnboardingValuesToFirestore(id: String, value: ArrayList<String>) {
        val arrayListMap = hashMapOf<String, ArrayList<String>>()
        arrayListMap[id] = value
        val obData = HashMap<String, HashMap<String, ArrayList<String>>>()
        obData["onboarding_response"] = arrayListMap
        updateOnBoardingUseCase.execute(obData)
        updateUserData(id, value)
    }

    /**
     * Same shape as the string version, but the local copy keeps BmrOptions objects, which is why
     * getBMRTileData accepts both objects and maps.
     */
    fun saveOnboardingBMRValuesToFirestore(id: String, value: ArrayList<BmrOptions>) {
        val arrayListMap = hashMapOf<String, ArrayList<BmrOptions>>()
        arrayListMap[id] = value
        val obData = HashMap<String, HashMap<String, ArrayList<BmrOptions>>>()
        obData["onboarding_response"] = arrayListMap
        updateOnBoardingBmrUseCase.execute(obData)
        updateUserData(id, value)
    }

    /**
     * Writes only the skipped flag; unlike updateOnBoardingComplete it does not touch the local
     * onboarding preference.
     */
    fun saveOnboardingSkipState(isSkipped: Boolean = true) {
        val obData = HashMap<String, Any>()
        obData["onboarding_skipped"] = isSkipped
        onBoardingCompleteUseCase.execute(obData)
    }


    /**
     * Replaces the whole answer list for the id, creating the response map first when the user has
     * none.
     */
    private fun updateUserData(id: String, value: List<Any>) {
        if (userData.data()?.onboardingResponseMap != null) userData.data()
            ?.onboardingResponseMap?.set(id, value)
        else {
            userData.data()?.onboardingResponseMap = HashMap()
            userData.data()?.onboardingResponseMap!![id] = value
        }
    }

    /**
     * Skipping sends only onboarding_skipped true; completing sends skipped false, complete true
     * and a server-side timestamp. The local preference is set to true in both cases before the
     * use case runs.
     */
    fun updateOnBoardingComplete(isSkipped: Boolean = false) {
        val map = HashMap<String, Any>()
        if (isSkipped) {
            map["onboarding_skipped"] = true
        } else {
            map["onboarding_skipped"] = false
            map["onboarding_complete"] = true
            map["questionnaire_timestamp"] =
                FieldValue.serverTimestamp()
        }

        setUserOnBoardingStatusComplete()
        onBoardingCompleteUseCase.execute(map)
    }

    /**
     * Nests the single key/value under "profile" so only that profile field is sent for update.
     */
    fun saveProfileValuesInFirestore(key: String, value: Any) {
        val profileMap = HashMap<String, Any>()
        profileMap[key] = value
        val map = HashMap<String, HashMap<String, Any>>()
        map["profile"] = profileMap
        updateProfileUseCase.execute(map)
    }

    /**
     * Both dates are sent as yyyyMMdd strings; endDate is added only when the user's duration is
     * above zero, adding that many days to the start, so a null or zero duration sends startDate
     * alone.
     */
    fun updatePlanStartDate(startDate: Date) {
        planStartDate = startDate
        val map = HashMap<String, String>()
        val startDateStr = DateHelper.format("yyyyMMdd", startDate)
        userData.data()?.let {
            if ((it.duration ?: 0) > 0) {
                val endDate = DateHelper.addDaysToDate(startDate, it.duration ?: 0)
                val endDateStr = DateHelper.format("yyyyMMdd", endDate)
                map["endDate"] = endDateStr
            }
        }
        map["startDate"] = startDateStr
        updatePlanDateUseCase.execute(map)
    }

    fun updateMeasurableMap(key: String, value: Double) {
        measurableMap[key] = value
    }

    /**
     * To add a check-in in firestore
     */
    fun addCheckIn(
        targetTag: String,
        imageHashMap: EnumMap<ProgressImageType, String>?,
        identifier: String
    ) {
        // Runs on the Default dispatcher and hands this view model to addOnBoardingCheckIn
        // together with the arguments.
        viewModelScope.launch(Dispatchers.Default) {
            addOnBoardingCheckIn(targetTag, imageHashMap, identifier, this@OnBoardingViewModel)
        }
    }

    /**
     * Marks onboarding as done locally with the user_onboarding_status key whether the user
     * skipped or completed it.
     */
    private fun setUserOnBoardingStatusComplete() {
        //As soon as user complete profile set preference and successfully it complete onboarding complete true
        preference.edit()
            .putBoolean("user_onboarding_status", true)
            .apply()
    }

    /**
     * A null subType returns null instead of looking up the map.
     */
    fun getValueFromMap(subType: String?): Double? {
        subType ?: return null
        return measurableMap[subType]
    }

    /*
    * store a string list in shared preferences as json
    * */
    fun saveArrayList(list: ArrayList<String>, key: String?) {
        // The list is serialised to a JSON string with Gson and written asynchronously through
        // apply.
        val editor = preference.edit()
        val gson = Gson()
        val json = gson.toJson(list)
        editor.putString(key, json)
        editor.apply()
    }

    /**
     * A missing or empty stored string yields a new empty list rather than null.
     */
    fun getArrayList(key: String?): java.util.ArrayList<String> {
        val gson = Gson()
        val json = preference.getString(key, null)
        return if (!json.isNullOrEmpty()) {
            val type = object : TypeToken<ArrayList<String?>?>() {}.type
            gson.fromJson(json, type)
        } else {
            arrayListOf()
        }
    }

    /**
     * Height, hips and waist prefer the questionnaire answer and fall back to the local body-fat
     * map; neck comes only from the local map, and any value found in neither is null.
     */
    fun getPrefilledDataForBodyFat(): HashMap<SUBTYPES, Double?> {
        val data: HashMap<SUBTYPES, Double?> = HashMap()
        data[SUBTYPES.HEIGHT] =
            getSubTypeValueIfAvailable(SUBTYPES.HEIGHT) ?: getLocalSubTypeValueIfAvailable(
                SUBTYPES.HEIGHT
            )
        data[SUBTYPES.HIPS] =
            getSubTypeValueIfAvailable(SUBTYPES.HIPS) ?: getLocalSubTypeValueIfAvailable(
                SUBTYPES.HIPS
            )
        data[SUBTYPES.WAIST] =
            getSubTypeValueIfAvailable(SUBTYPES.WAIST) ?: getLocalSubTypeValueIfAvailable(
                SUBTYPES.WAIST
            )
        data[SUBTYPES.NECK] = getLocalSubTypeValueIfAvailable(SUBTYPES.NECK)
        return data
        //check if data is available from profile, then fetch data else fetch data from local variable
        // if none of them has data set null
    }

    /**
     * Scans profile and measurable questions for the subType; the loop does not stop at a match,
     * so the last matching question's first answer wins, parsed with localeDouble. No answer or an
     * empty one gives null.
     */
    fun getSubTypeValueIfAvailable(subType: SUBTYPES): Double? {
        if (!onboardingData.isSuccessful()) {
            return null
        }
        var value: String? = null
        onboardingData.data()?.let { it.questions!! }?.let {
            for (i in 0 until it.size) {
                if (it[i].type == QuestionType.PROFILE.getValue() || it[i].type == QuestionType.MEASURABLES.getValue()) {
                    if (it[i].subType == subType.getValue())
                        value =
                            (userData.data()?.onboardingResponseMap?.get(it[i].id)?.get(
                                0
                            ) as? String)
                }
            }
        }
        if (value.isNullOrEmpty())
            return null
        else
            return value?.localeDouble()
    }

    fun getLocalSubTypeValueIfAvailable(subType: SUBTYPES): Double? {
        return bodyFatMap[subType]
    }

    /**
     * Replaces the whole map, so subTypes missing from the new map no longer have a local
     * fallback.
     */
    fun setBodyFatMeasurementValues(value: HashMap<SUBTYPES, Double?>) {
        bodyFatMap = value
    }

    /**
     * Falls back to an empty string when the current user or profile email is missing.
     */
    fun getUserEmail(): String {
        return (UserRepository.getCurrentUser()?.user?.profile?.email
            ?: "")

    }


    /**
     * use to show image in gallery
     * **/

    fun showImagesInGallery(pathsOfImages: Array<String>) {

        viewModelScope.launch {
            ViewUtils.showImagesInGallery(app, pathsOfImages)
        }
    }

    /**
     * Only the exact strings "Male" and "Female" are accepted; any other value, including a
     * different case, falls back to the trainer's default gender or an empty string.
     */
    fun getGender(): String {
        val userGender = userData.data()?.profile?.gender ?: ""
        //if user contains value male or female
        if (userGender == "Male" || userGender == "Female")
            return userGender
        else {
            val defaultGender =
                TrainerRepository.trainer?.trainer?.features?.defaultGender
                    ?: ""
            return defaultGender
        }

    }


    /**
     * This function is used to validate exclusive login of the user
     */
    @Synchronized
    fun validateExclusiveLogin(data: UserWrap?) {
        // Synchronized so concurrent calls cannot both generate a token; nothing happens while the
        // repository is already running a token operation.
        if (UserRepository.exclusiveTokenOperationStatus) {
            //Exclusive login operation is in process so do not perform anything
            return
        }
        //Fetch from shared preference
        if (getExclusiveToken().isEmpty()) {
            //Create new token and save it in user data as well as in shared preferences
            val token = UUID.randomUUID().toString()
            // The token is saved locally only when the repository reports that adding it
            // succeeded, so a failed add leaves the preference empty and the next call tries
            // again.
            if (UserRepository.addExclusiveToken(token))
                setExclusiveToken(token)
        } else {
            //Fetch the token from the user data
            val userToken = data?.user?.exclusive_token
            //If the user token does not match the preference token so log out the user
            if (TrainerRepository.exclusiveLogoutSupport() && (userToken == null || !userToken.contains(
                    getExclusiveToken()
                ))
            )
                // Logout happens only when the trainer supports exclusive logout and the server
                // token is missing or does not contain this device's token.
                logout()
        }
    }

    /**
     * use to log out user
     * **/

    fun logout() {
        // Google Fit is disconnected first; the repository logout runs on IO, so the result is
        // posted with postValue rather than set directly.
        GoogleFitApi.disconnectGoogleFit(app)
        launch(Dispatchers.IO) {
            UserRepository.logout(app)
            logoutLiveData.postValue(Resource(true))
        }
    }

    /**
     * One model type serves tile, text-field and free-text screens; each getter fills only the
     * fields its screen needs and leaves the rest at defaults.
     */
    data class OnBoardingDataModel(
        var id: String = "",
        var enableUserText: Boolean = false,
        var optionsList: MutableList<String>? = null,
        var optional: Boolean? = false,
        var title: String? = null,
        var type: String? = null,
        var subType: String? = null,
        var valueList: ArrayList<String>? = ArrayList(),
        var visible: Boolean? = false,
        var value: String = ""
    )

    /**
     * min and max are kept as strings exactly as supplied by the questionnaire or the fallbacks in
     * getScaleData.
     */
    data class ScaleModel(
        var id: String = "",
        var title: String? = null,
        var type: String? = null,
        var subType: String? = null,
        var visible: Boolean? = false,
        var value: String = "",
        var min: String = "",
        var max: String = "",
        var step: Int = 2
    )

    /**
     * valueList holds options resolved against optionsList, so each selected entry is one of the
     * configured options.
     */
    data class BmrDataModel(
        var id: String = "",
        var optionsList: List<BmrOptions>? = null,
        var title: String? = null,
        var type: String? = null,
        var subType: String? = null,
        var valueList: List<BmrOptions>? = null,
    )

    /**
     * startPos is the index where onboarding resumes, as computed in getTypeList.
     */
    data class OnBoardingDataList(
        var onBoardingResourceDataList: MutableList<OnBoardingDataModel> =
            java.util.ArrayList(),
        var startPos: Int = 0
    )


}
