/*
 * Builds the profile screen's cell list from two inputs that arrive independently: the
 * current-user stream and the questionnaire definition. getQuestions attaches
 * UserRepository.current to a MediatorLiveData and, at the same time, loads and filters the
 * questionnaire in viewModelScope. Each completion stores its half and reruns the parsing, and
 * generateDisplayList posts only when both userProfile and quesAnsMap exist, so whichever input
 * arrives second produces the list. deleteAccount is a separate flow: it fetches a Firebase ID
 * token, calls the account API, turns several error-body formats into a RequestException, and on
 * success logs out and signals deleteAccountLiveData. loading tracks only that deletion request.
 */
package com.seltafen.fitness.modules.profile.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.modules.checkin.models.ProfileQuestionnaireItemCell
import com.seltafen.fitness.modules.profile.cell.ProfilePicCell
import com.seltafen.fitness.modules.profile.cell.profilequestionnairecell.DeleteAccountCell
import com.seltafen.fitness.modules.profile.cell.profilequestionnairecell.QuestionnaireHeaderItemCell
import com.seltafen.fitness.modules.profile.models.UserProfile
import com.seltafen.fitness.modules.profile.utils.BMIUtils
import com.seltafen.fitness.modules.profile.utils.UserProfileTagKeys
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.extension.toRequiredUnit
import com.seltafen.fitness.ui.genericCells.SeparatorCell
import com.seltafen.repository.api.AccountApi
import com.seltafen.repository.components.heightNotation
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.OnBoardingData
import com.seltafen.repository.data.QuestionType
import com.seltafen.repository.data.SUBTYPES
import com.seltafen.repository.data.User
import com.seltafen.repository.model.account.DeleteAccountResponse
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.DataSingletonHolder
import com.seltafen.repository.util.UnitUtils
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import java.math.RoundingMode
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import timber.log.Timber

/**
 * The Application is used for string resources, for the failure Toast and for logout,
 * appPreference supplies the trainer id sent in the delete body, and accountApi performs the
 * delete call.
 */
class ProfileQuestionnaireViewModel(
    val app: Application,
    val appPreference: AppPreference,
    val accountApi: AccountApi
) : BaseScopeViewModel(app) {

    /**
     * deleteAccount sets this to true on entry and back to false on the token-failure, null-token,
     * no-current-user, success and failure paths.
     */
    val loading = MutableLiveData<Boolean>()
    /**
     * Posted true only from doUserLogout, after UserRepository.logout has returned.
     */
    val deleteAccountLiveData = MutableLiveData<Boolean>()
    private val dataSingletonHolder = DataSingletonHolder.getInstance()

    /**
     * Holds the loaded questionnaire, which getQuestions then replaces with a new Resource around
     * the filtered questions.
     */
    private var questionsResource: Resource<OnBoardingData>? = null
    /**
     * The filtered questionnaire that parseQuestionsData reads; it stays null until the
     * questionnaire load succeeds.
     */
    private var questionsList: OnBoardingData? = null

    private var userProfile: UserProfile? = null
    /**
     * Maps each display label (question title or trainer BMR text) to its answer strings;
     * insertion order decides the order of the rows.
     */
    private var quesAnsMap: LinkedHashMap<String, List<String>>? = null

    /**
     * Each pair is (question type, index of the question in questionsList); generateDisplayList
     * reads it by row position next to the entries of quesAnsMap.
     */
    var questionTypeList: MutableList<Pair<String, Int>>? = null

    /**
     * A single list instance that is cleared and refilled on every rebuild, so every Success post
     * carries this same object.
     */
    private val cellList: MutableList<Cell> by lazy {
        mutableListOf<Cell>()
    }

    /**
     * A mediator so that the user stream can be added as a source; its value stays null until the
     * first post, which getQuestions treats as "not started".
     */
    private val _questionListLiveData: MediatorLiveData<DataState<List<Cell>>> by lazy { MediatorLiveData<DataState<List<Cell>>>() }

    val questionListLiveData: LiveData<DataState<List<Cell>>>
        get() = _questionListLiveData

    private var user: User? = null
    /**
     * Only questions whose type is in this list get a row in parseQuestionsData; any other type is
     * skipped.
     */
    private val questionsType = listOf(
        QuestionType.FREE_TEXT.value,
        QuestionType.MULTI_SELECT.value,
        QuestionType.SINGLE_SELECT.value,
        QuestionType.SCALE.value,
        QuestionType.BMR.value
    )

    /**
     * Does nothing once a value has been posted, so after the first list or failure state, later
     * calls do not reload.
     */
    fun getQuestions() {
        if (_questionListLiveData.value == null) {
            val mediator = _questionListLiveData
            // The value can still be null on a repeated call, so the earlier registration is
            // removed first; MediatorLiveData rejects adding the same source again with a
            // different observer.
            mediator.removeSource(UserRepository.current)
            mediator.addSource(UserRepository.current) { resource ->
                if (resource.isSuccessful) {
                    // The user is stored before both parsers run, and each of them ends in
                    // generateDisplayList, whose guard waits for the questionnaire half.
                    resource.data()?.run {
                        this@ProfileQuestionnaireViewModel.user = this.user
                        parseProfileData()
                        parseQuestionsData()
                    }
                } else {
                    // When error() is null, null is posted and the guard in getQuestions stays
                    // open.
                    mediator.postValue(
                        resource.error()?.let {
                            toFailureDataState(
                                it
                            )
                        }
                    )
                }
            }
            // Runs alongside the user stream, so either parse path may be the one that finally
            // publishes the list.
            viewModelScope.launch {
                questionsResource = getUserQuestionnaire()

                if (questionsResource?.isSuccessful == true) {
                    val data = questionsResource?.data()
                    // Keeps only visible questions whose type is one of the QuestionType values;
                    // an invisible question or one with an unknown type is dropped here.
                    var questionList = data?.let { onBoardingData ->
                        onBoardingData.questions?.let { questions ->
                            val validTypes = QuestionType.values().map { it.value }
                            questions.filter { ques -> ques.visible }
                                .filter { validTypes.contains(it.type) }
                                .toMutableList()
                        }
                    }
                    // Single-select questions with a BMR subtype are shown as BMR questions
                    questionList?.run {
                        // Mutates the question objects in place. For example, a SINGLE_SELECT
                        // question with subtype BMR_GOAL becomes BMR, so parseQuestionsData later
                        // labels it with the trainer's BMR text.
                        this.filter { it.type == QuestionType.SINGLE_SELECT.value }.forEach { que ->
                            val subType = que.subType
                            if (subType == SUBTYPES.BMR_ACTIVITY.value ||
                                subType == SUBTYPES.BMR_DIET.value ||
                                subType == SUBTYPES.BMR_GOAL.value
                            ) {
                                que.type = QuestionType.BMR.value
                            }
                        }
                    }
                    // Rewraps the filtered list so that questionsList never contains the dropped
                    // questions.
                    questionsResource = Resource(OnBoardingData(questionList))
                    questionsResource?.data()?.run {
                        this@ProfileQuestionnaireViewModel.questionsList = this
                        parseQuestionsData()
                    }
                } else {
                    _questionListLiveData.postValue(
                        questionsResource?.error()?.let {
                            toFailureDataState(
                                it
                            )
                        }
                    )
                }
            }
        }
    }

    /**
     * The user's override questionnaire wins when it has at least one question; a null or empty
     * override falls back to the shared onboarding data.
     */
    private suspend fun getUserQuestionnaire(): Resource<OnBoardingData> {
        val questions =
            if (UserRepository.getCurrentUser()?.user != null && UserRepository.getCurrentUser()?.user?.overrides?.questionnaire != null)
                UserRepository.getCurrentUser()?.user?.overrides?.questionnaire?.questions else null
        return if (questions.isNullOrEmpty()) {
            dataSingletonHolder.getOnBoardingData()
        } else {
            Resource(UserRepository.getCurrentUser()?.user?.overrides?.questionnaire)
        }
    }

    /**
     * Works only when both the questionnaire and the user are set, and rebuilds the map and the
     * type list from scratch on each call. For every question it looks for a response entry whose
     * key equals the question id.
     */
    private fun parseQuestionsData() {
        if (questionsList != null && user != null) {
            quesAnsMap = LinkedHashMap()
            questionTypeList = ArrayList()
            val onboardingResponseMap = user?.onboardingResponseMap
            onboardingResponseMap?.let { response ->
                questionsList?.let { quesList ->
                    quesList.questions?.forEachIndexed { index, question ->
                        var hasQuestionResponse = false

                        var type = ""
                        response.entries.forEachIndexed { _, responseEntry ->
                            if (question.id == responseEntry.key && questionsType.contains(question.type)) {
                                // For BMR questions the title is replaced by the trainer's bmr
                                // text for that subtype, when one exists.
                                var questionLabel = question.title
                                if (question.type ==  QuestionType.BMR.value) {
                                    TrainerRepository.getTrainer()
                                        ?.trainer?.bmr?.get(question.subType)?.run {
                                            this.text?.let {
                                                questionLabel = it
                                            }
                                        }
                                }

                                questionLabel?.run {
                                    if (question.type == QuestionType.SCALE.value) {
                                        // Shows the first response value over the step, e.g. a
                                        // response ["7"] with step 10 gives "7/10", and no
                                        // response value gives "-/10".
                                        val value = responseEntry.value.getOrNull(0) ?: "-"
                                        quesAnsMap?.put(
                                            "$this",
                                            mutableListOf("$value/${question.step}")
                                        )
                                    } else if (question.type ==  QuestionType.BMR.value) {
                                            // BMR responses hold maps, so the answer string comes
                                            // from the "text" field of the first element; an
                                            // element without a string text adds nothing.
                                            var text = ArrayList<String>()
                                            responseEntry.value.forEach { _ ->
                                                ((responseEntry.value[0] as HashMap<*, *>)["text"] as? String)?.let {
                                                    text.add(it)
                                                }
                                            }
                                            quesAnsMap?.put("${this}", text)
                                    } else {
                                        // Other types use the stored response list directly as the
                                        // answer strings, through an unchecked cast.
                                        quesAnsMap?.put("$this", responseEntry.value as List<String>)
                                    }
                                    type = question.type ?: ""

                                    // A pair is added only where a label exists, so this list
                                    // grows at the same points where the map receives a put.
                                    questionTypeList?.add(Pair(type, index))
                                    hasQuestionResponse = true
                                }
                            }
                        }

                        // Questions with no response still get a row showing the notAnswered
                        // string; a BMR question needs the trainer's bmr text and any other type
                        // needs a title, otherwise it gets no row.
                        if (!hasQuestionResponse && questionsType.contains(question.type)) {
                            val notAnswered = app.resources.getString(R.string.notAnswered)
                            type = question.type ?: ""

                            if(question.type == QuestionType.BMR.value) {
                                TrainerRepository.getTrainer()
                                    ?.trainer?.bmr?.get(question.subType)?.text?.let { text ->
                                        quesAnsMap?.put(
                                            text,
                                            arrayListOf(notAnswered)
                                        )

                                        questionTypeList?.add(Pair(type, index))
                                    }
                            }
                            else {
                                question.title?.let { title ->
                                    quesAnsMap?.put(title, arrayListOf(notAnswered))
                                    questionTypeList?.add(Pair(type, index))
                                }
                            }
                        }
                    }
                }
            }
        }
        // Called even when the guard above failed; generateDisplayList applies its own check for
        // both halves.
        generateDisplayList()
    }

    /**
     * Builds a fresh UserProfile only when the user has a profile; each field whose source value
     * is null keeps its default.
     */
    private fun parseProfileData() {
        user?.profile?.let {
            userProfile = UserProfile()

            it.dob?.run {
                // The date of birth is read in yyyyMMdd form, e.g. "19900115".
                userProfile?.age = DateHelper.getAge(this, "yyyyMMdd").toString()
            }

            it.gender?.run {
                userProfile?.gender = this
            }

            it.height?.run {
                // The height value and its notation are both derived from the user's local unit
                // setting.
                userProfile?.heightNotation = "height".localUnit()
                userProfile?.height =
                    this.localUnit("height").heightNotation()
            }

            it.name?.run {
                userProfile?.name = this
            }

            it.image?.run {
                userProfile?.image = this
            }

            it.imageData?.run {
                userProfile?.imageData = this
            }

            it.weight?.run {
                // Weight is converted to the required unit and formatted with one decimal using
                // HALF_UP, and the unit suffix is stored next to it.
                val weight = this.toRequiredUnit(UnitUtils.UnitMap.WEIGHT)
                val unit = UnitUtils.getUnitSuffix(UnitUtils.UnitMap.WEIGHT)
                userProfile?.weight = weight.format(1, RoundingMode.HALF_UP)
                userProfile?.weightNotation = unit
            }

            // BMI has to be filled in before the list is built, because the header cell receives
            // this userProfile.
            addUserBMIData()
            generateDisplayList()
        }
    }


    /**
     * Order of cells: profile picture, questionnaire header, separator, one row per quesAnsMap
     * entry, then an optional delete-account cell.
     */
    private fun generateDisplayList() {
        if (userProfile != null && quesAnsMap != null) {
            cellList.clear()

            // A download storage reference is built only for a non-empty image name; otherwise the
            // cell gets a null reference.
            if (userProfile!!.image!!.isNotEmpty()) {
                cellList.add(
                    ProfilePicCell(
                        userProfile!!.name,
                        userProfile!!.image,
                        ImageReferenceUtils.getDownloadStorageRef(UploadFileSource.PROFILE, userProfile!!.image, false),
                        userProfile!!.imageData,
                        false,
                        UserProfileTagKeys.IMAGE.value
                    )
                )
            } else {
                cellList.add(
                    ProfilePicCell(
                        userProfile!!.name,
                        userProfile!!.image,
                        null,
                        userProfile!!.imageData,
                        false,
                        UserProfileTagKeys.IMAGE.value
                    )
                )
            }

            // The complete-profile prompt appears only when the user skipped onboarding and the
            // trainer's onboarding config enables it; a null in either check counts as false.
            val showCompleteProfile = UserRepository.getCurrentUser()?.user?.onboarding_skipped == true &&
                    TrainerRepository.getTrainer()?.trainer?.appConfig?.obConfig?.showsCompleteProfile == true
            cellList.add(
                QuestionnaireHeaderItemCell(
                    userProfile!!,
                    showCompleteProfile
                )
            )
            cellList.add(SeparatorCell(15, true))
            var position = 0
            // position always equals index. The last entry gets false for the third argument and
            // all others get true, e.g. three entries give true, true, false.
            quesAnsMap?.entries?.forEachIndexed { index, s ->
                if (index == quesAnsMap?.size?.minus(1)) {
                    cellList.add(
                        ProfileQuestionnaireItemCell(
                            s.key,
                            s.value,
                            false,
                            questionTypeList?.get(position)?.first ?: "",
                            questionTypeList?.get(position)?.second ?: -1
                        )
                    )
                } else {
                    cellList.add(
                        ProfileQuestionnaireItemCell(
                            s.key,
                            s.value,
                            true,
                            questionTypeList?.get(position)?.first ?: "",
                            questionTypeList?.get(position)?.second ?: -1
                        )
                    )
                }
                position++
            }
            // A null deleteDisabled counts as allowed, so only an explicit true hides the cell.
            if (TrainerRepository.getTrainer()?.trainer?.deleteDisabled != true) {
                cellList.add(DeleteAccountCell())
            }
            // Posts the shared cellList instance rather than a copy.
            _questionListLiveData.postValue(DataState.Success(cellList))
        }
    }

    /**
     * The password and the trainer id go into a JSON body, authenticated with the current Firebase
     * ID token; success leads to logout and failure to a Toast.
     */
    fun deleteAccount(pwd: String) {
        loading.postValue(true)
        // getIdToken(false) returns the cached token unless it has expired. The trailing elvis
        // fires only when there is no signed-in Firebase user, because the listener chain
        // otherwise returns a Task.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnFailureListener { loading.postValue(false) }?.addOnSuccessListener { result ->
            val token = result.token
            if (token != null) {
                // Launched in the view model's own coroutine scope once the token is known.
                launch {
                    val requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        JSONObject().run {
                            put("pwd", pwd)
                            put("cid", appPreference.trainerId)
                            this.toString()
                        }
                    )
                    // Awaiting happens inside the try, so network exceptions become Result.Failure
                    // instead of escaping.
                    val deferred = accountApi.deleteAccount(token, requestBody)
                    val networkRequest: Result<DeleteAccountResponse?> = try {
                        val response = deferred.await()
                        if (response.isSuccessful) {
                            Result.Success(response.body(), response.code())
                        } else {
                            // The error body may come in one of several formats
                            val errorBody = response.errorBody()?.source()?.readUtf8()
                            Timber.e(errorBody)
                            val moshi = Moshi.Builder().build()
                            val defaultMessage: String? = try {
                                moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorBody)?.message
                            } catch (e: Exception) {
                                null
                            }
                            val dynamicMessage: String? = try {
                                moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorBody)!!
                                    .errors.values.flatten().joinToString(", ")
                            } catch (e: Exception) {
                                null
                            }
                            val jsonApiError: JsonApiErrorResponse? = try {
                                moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorBody)
                            } catch (e: Exception) {
                                null
                            }
                            // JSON:API errors take priority and are mapped parameter to
                            // capitalized detail, e.g. parameter "pwd" with detail "is invalid"
                            // gives "pwd" to "Is invalid"; with no parameter the key is "".
                            val errorList = jsonApiError?.errorList
                            if (errorList != null) {
                                Result.Failure(
                                    RequestException(
                                        response.code(),
                                        errorList.associate { error ->
                                            (error.source?.parameter ?: "") to error.detail.capitalize()
                                        }
                                    )
                                )
                            } else {
                                // Otherwise a single entry with an empty key carries the default
                                // message, then the dynamic one, e.g. errors {"pwd":["too
                                // short","wrong"]} gives "too short, wrong".
                                Result.Failure(
                                    RequestException(
                                        response.code(),
                                        mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Connectivity problems are expected and not logged
                        if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException ||
                                    e is TimeoutException || e is ConnectException)
                        ) {
                            // Other exceptions are logged under the "Network Request" tag before
                            // being wrapped as a failure.
                            Timber.tag("Network Request").e(e)
                        }
                        Result.Failure(e)
                    }

                    // Both branches clear loading before anything else happens.
                    when (networkRequest) {
                        is Result.Success -> {
                            loading.postValue(false)
                            doUserLogout()
                        }
                        is Result.Failure -> {
                            loading.postValue(false)
                            // A Toast is shown only when the exception has a non-empty localized
                            // message.
                            networkRequest.exception.localizedMessage?.run {
                                if (this.isNotEmpty()) {
                                    // Toast has to be shown on the main thread, so it is launched
                                    // in a new Main-dispatcher scope.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        Toast.makeText(app, this@run, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                loading.postValue(false)
            }
        } ?: loading.postValue(false)
    }

    /**
     * Logout runs on the IO dispatcher, and the UI is signalled only after it returns.
     */
    fun doUserLogout() {
    viewModelScope.launch(Dispatchers.IO) {
        UserRepository.logout(app)
        deleteAccountLiveData.postValue(true)
    }

    }

    /**
     * Runs only when the trainer's bmi feature is on and both raw profile height and weight are
     * non-zero. Values come from user.profile, not from the converted display strings.
     */
    private fun addUserBMIData() {
        userProfile?.let {
            val isBmiEnabled = TrainerRepository.getTrainer()
                ?.trainer?.features?.bmi ?: false

            if (isBmiEnabled) {
                // The raw height is divided by 100, e.g. 180 becomes 1.8.
                val height = (user?.profile?.height ?: 0.0) / 100.0
                val weight = (user?.profile?.weight ?: 0.0).toFloat()

                if (height != 0.0 && weight != 0.0f) {
                    val resultBmi = BMIUtils.calculateBMI(height, weight)
                    // The first config whose below value exceeds the BMI is chosen, so the list
                    // order decides the band; with thresholds 18.5, 25 and 30, a BMI of 22.5 picks
                    // the 25 entry, and a BMI above every threshold sets nothing.
                    BMIUtils.getBMIConfigList()?.let { bmiConfigList ->
                        val bmiResult = bmiConfigList.find { config ->
                            resultBmi < config.below
                        }
                        bmiResult?.let { bmi ->
                            it.bmiValue = resultBmi.format(2, RoundingMode.HALF_UP)
                            it.bmiResult = bmi.label
                            it.bmiIndicatorColor = bmi.color
                        }
                    }
                }
            }
        }
    }
}
