/*
 * Base view model for one workout session, built around a per-day workout record kept in the
 * shared WorkoutDayWiseRepository.localCopy. initDayWise adds the repository's lookup as a source
 * of dayMediatorLiveData. Its first result sets localCopy, onDayWiseCopy then snapshots it into
 * dayWiseInitialState, and dayWiseLiveData posts it. The update and mark methods edit localCopy in
 * place, and markComplete, completeLater, updateFeedback and purgeDayWise persist it through
 * saveState. Settings read a stored preference first, then the trainer's workout config, then a
 * fixed default; speech goes through ttsHelper, which onCleared shuts down.
 */
package com.seltafen.fitness.ui.workout

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.speech.TTSHelper
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.ExerciseInfoWrap
import com.seltafen.repository.components.WorkoutDayWiseWrap
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.WorkoutLog
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.Timestamp
import java.util.Date

open class BaseWorkoutViewModel(val app: Application, private val appPreference: AppPreference) :
    BaseScopeViewModel(app) {
    val dayMediatorLiveData: MediatorLiveData<WorkoutDayWiseWrap> = MediatorLiveData()
    /**
     * Snapshot of the record as loaded, taken in onDayWiseCopy; purgeDayWise puts it back as
     * localCopy.
     */
    private var dayWiseInitialState: WorkoutDayWiseWrap? = null
    /**
     * Not assigned here; when non-null, saveState(true) writes it through
     * AppInfoRepository.update.
     */
    protected var exerciseInfoInitialState: ExerciseInfoWrap? = null
    var ttsHelper: TTSHelper? = TTSHelper(app.baseContext)

    var dayId: String? = null
    var activeIndex: Int = 0

    val dayWiseLiveData: MutableLiveData<WorkoutDayWiseWrap> = MutableLiveData()

    val startWorkoutLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val workoutFinishLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val onCompleteLaterLive = MutableLiveData<Event<Boolean>>()
    val onQuiteCompleteLive = MutableLiveData<Event<Boolean>>()
    var workout: Workout? = null

    fun initDayWise(workout: Workout) {
        val planId = PlanRepository.activePlan?.id ?: "free"
        // Record id joins day, workout, type and plan, e.g. dayId "d3", workout "w7", no active
        // plan gives "d3:w7:<WORKOUT value>:free"; a null dayId is embedded as the text "null".
        val workoutDayWiseId =
            "${dayId}:${workout.id}:${HomeDataUtils.WorkoutTypes.WORKOUT.value}:$planId"
        dayMediatorLiveData.addSource(
            WorkoutDayWiseRepository.getWorkoutDayWiseById(
                workoutDayWiseId
            )
        ) {
            // if local copy is there, ignore firebase listener
            if (WorkoutDayWiseRepository.localCopy == null) {
                // A failed lookup is handled like a missing record: a fresh local copy is made
                // under the same id.
                if (it.isSuccessful) {
                    val wodWise = it.data()
                    if (wodWise == null) {
                        // no data found, create a new local copy
                        createDayWiseLocalCopy(workoutDayWiseId)
                    } else {
                        // Wraps dayWise.copy() rather than the fetched object, so local edits work
                        // on their own instance.
                        WorkoutDayWiseRepository.localCopy =
                            WorkoutDayWiseWrap(
                                wodWise.id,
                                wodWise.remotePath,
                                wodWise.dayWise.copy()
                            )
                    }
                } else {
                    // else create a new local copy
                    createDayWiseLocalCopy(workoutDayWiseId)
                }

                // Must run after localCopy is set and before posting, so the snapshot holds the
                // loaded state before any session edits.
                onDayWiseCopy()

                dayWiseLiveData.postValue(WorkoutDayWiseRepository.localCopy)
            }
        }
    }

    private fun createDayWiseLocalCopy(workoutDayWiseId: String) {
        WorkoutDayWiseRepository.localCopy = WorkoutDayWiseWrap.make(workoutDayWiseId)
    }

    /**
     * Stamps identity and start time on the loaded copy. A record that was already complete has
     * its progress, duration and log cleared, so a repeat starts from zero; an incomplete record
     * keeps them, so a session resumes.
     */
    fun setDayWiseState() {
        WorkoutDayWiseRepository.localCopy?.let {
            val planId = PlanRepository.activePlan?.id ?: "free"
            // Unlike the record id, this workoutId holds only day and workout id, without type or
            // plan.
            it.dayWise.workoutId = "${dayId}:${workout?.id}"
            it.dayWise.plan_id = planId
            it.dayWise.type = HomeDataUtils.WorkoutTypes.WORKOUT.value
            it.dayWise.start_time = Timestamp(Date())
            if (it.dayWise.is_complete) {
                it.dayWise.is_complete = false
                it.dayWise.completed = 0
                it.dayWise.duration = 0
                it.dayWise.log = null
            }
        }
    }

    /**
     * These getters read localCopy on every call and fall back to zero, empty text or the current
     * time when no copy is loaded.
     */
    val duration: Int get() {
        return WorkoutDayWiseRepository.localCopy?.dayWise?.duration ?: 0
    }

    val date: Timestamp get() {
        return WorkoutDayWiseRepository.localCopy?.dayWise?.date ?: Timestamp(Date())
    }

    val startTime: Timestamp get() {
        return WorkoutDayWiseRepository.localCopy?.dayWise?.start_time ?: Timestamp(Date())
    }

    val calories: Int get() {
        return WorkoutDayWiseRepository.localCopy?.dayWise?.cals ?: 0
    }

    val avgHeartRate: Int get() {
        return WorkoutDayWiseRepository.localCopy?.dayWise?.avg_hr ?: 0
    }

    val maxHeartRate: Int get() {
        return WorkoutDayWiseRepository.localCopy?.dayWise?.max_hr ?: 0
    }

    val minHeartRate: Int get() {
        return WorkoutDayWiseRepository.localCopy?.dayWise?.min_hr ?: 0
    }


    val workoutFeedBackType: Int get() {
        return WorkoutDayWiseRepository.localCopy?.dayWise?.feedback ?: 0
    }

    val workoutFeedBackReviewNotes: String get() {
        return WorkoutDayWiseRepository.localCopy?.dayWise?.notes ?: ""
    }

    fun updateFeedBackType(feedBackType: Int) {
        WorkoutDayWiseRepository.localCopy?.dayWise?.feedback = feedBackType
    }

    fun updateFeedBackReviewNotes(feedBackNote: String) {
        WorkoutDayWiseRepository.localCopy?.dayWise?.notes = feedBackNote
    }

    fun updateExerciseCount(total: Int) {
        WorkoutDayWiseRepository.localCopy?.dayWise?.exCount = total
        // Also set on the snapshot so a purge restores a record with the same exercise count.
        dayWiseInitialState?.dayWise?.exCount = total
    }

    fun updateCompleted(completed: Int) {
        WorkoutDayWiseRepository.localCopy?.dayWise?.completed = completed
    }

    fun updateDuration(duration: Int) {
        WorkoutDayWiseRepository.localCopy?.dayWise?.duration = duration
    }

    /**
     * Sets completed to exCount (exCount 12 gives completed 12), zeroes calories, heart rates and
     * feedback, and saves. The event fires even when no copy is loaded.
     */
    open fun markComplete() {
        WorkoutDayWiseRepository.localCopy?.let {
            it.dayWise.completed = it.dayWise.exCount
            it.dayWise.is_complete = true
            it.dayWise.cals = 0
            it.dayWise.min_hr = 0
            it.dayWise.max_hr = 0
            it.dayWise.avg_hr = 0
            it.dayWise.feedback = 0
            it.dayWise.date = Timestamp(Date())
            it.dayWise.end_time = Timestamp(Date())

            saveState()
        }

        onQuiteCompleteLive.setValue(Event(true))
    }

    /**
     * Saves the record as unfinished with end time and date set to now and calories, heart rates
     * and feedback zeroed.
     */
    fun completeLater() {
        WorkoutDayWiseRepository.localCopy?.let {
            it.dayWise.is_complete = false

            it.dayWise.end_time = Timestamp(Date())
            it.dayWise.date = Timestamp(Date())
            it.dayWise.cals = 0
            it.dayWise.min_hr = 0
            it.dayWise.max_hr = 0
            it.dayWise.avg_hr = 0
            it.dayWise.feedback = 0

            // With no exercise finished the session records no time; otherwise the duration so far
            // is kept.
            if (it.dayWise.completed == 0) {
                it.dayWise.duration = 0
            }

            saveState()
        }

        onCompleteLaterLive.setValue(Event(true))
    }

    /**
     * Marks the record complete and saves the given feedback and notes; other fields are left as
     * they are.
     */
    fun updateFeedback(feedBack: Int, reviewNotes: String) {
        WorkoutDayWiseRepository.localCopy?.let {
            it.dayWise.is_complete = true

            it.dayWise.feedback = feedBack
            it.dayWise.notes = reviewNotes

            saveState()
        }
    }


    /**
     * Restores the snapshot and saves with purge set, so app info is restored from
     * exerciseInfoInitialState instead of being derived from the record. With no snapshot,
     * localCopy becomes null and nothing is saved.
     */
    fun purgeDayWise() {
        WorkoutDayWiseRepository.localCopy = dayWiseInitialState
        saveState(true)
        onQuiteCompleteLive.setValue(Event(true))
    }

    protected fun saveState(purge: Boolean = false) {
        WorkoutDayWiseRepository.localCopy?.let {
            // An empty id is added as a new record; any other id updates the existing one.
            if (it.id.isEmpty()) {
                WorkoutDayWiseRepository.addWorkoutDayWise(it)
            } else {
                WorkoutDayWiseRepository.updateDayWise(it)
            }

            if (purge) {
                exerciseInfoInitialState?.let { wrap -> AppInfoRepository.update(wrap) }
            } else {
                WorkoutDayWiseRepository.updateAppInfo(it)
            }
        }
    }

    /**
     * The stored preference wins; without it the trainer's autoForward is used, and with no
     * trainer config the getter returns true.
     */
    var autoScrollEnabled: Boolean get() {
        var value = appPreference.autoScrollEnabled
        if (value == null) {
            value =
                TrainerRepository.trainer?.trainer?.workoutConfig?.autoForward
                    ?: return true
        }
        return value
    }

        set(value) {
        appPreference.autoScrollEnabled = value
    }

    /**
     * Same fallback order as autoScrollEnabled, using muteByDefault and defaulting to false.
     */
    var videoMute: Boolean get() {
        var value = appPreference.videoMute
        if (value == null) {
            value =
                TrainerRepository.trainer?.trainer?.workoutConfig?.muteByDefault
                    ?: return false
        }
        return value
    }

        set(value) {
        appPreference.videoMute = value
    }

    /**
     * Unlike the neighbouring settings, this one and showVideo read the preference alone with no
     * trainer fallback.
     */
    var bgMusic: Boolean get() {
        return appPreference.bgMusic
    }

        set(value) {
        appPreference.bgMusic = value
    }


    var showVideo: Boolean get() {
        return appPreference.showVideo
    }

        set(value) {
        appPreference.showVideo = value
    }


    /**
     * Falls back to the trainer's logRepsWeight, then to true.
     */
    var logRepWeight: Boolean get() {
        var value = appPreference.logRepWeight
        if (value == null) {
            value =
                TrainerRepository.trainer?.trainer?.workoutConfig?.logRepsWeight
                    ?: return true
        }
        return value
    }

        set(value) {
        appPreference.logRepWeight = value
    }

    var speechAssistance: Boolean get() {
        // without a saved choice, speech is on only when the trainer config explicitly unmutes it
        return appPreference.ttsEnabled
            ?: (TrainerRepository.trainer?.trainer?.workoutConfig?.utteranceMuted == false)
    }

        set(value) {
        appPreference.ttsEnabled = value
    }

    /**
     * Falls back to the trainer's exerciseDing, then to false.
     */
    var exerciseDing: Boolean get() {
        var value = appPreference.exerciseDing
        if (value == null) {
            value =
                TrainerRepository.trainer?.trainer?.workoutConfig?.exerciseDing
                    ?: return false
        }
        return value
    }

        set(value) {
        appPreference.exerciseDing = value
    }

    fun isLoggableWorkout(): Boolean {
        // only workouts of the WORKOUT type can be logged
        if (workout?.type.equals(HomeDataUtils.WorkoutTypes.WORKOUT.value)) {
            // Returns true at the first exercise whose ref_type is REPS or REPS_W_WEIGHT; a null
            // workout, group list or exercise list leads to false.
            workout?.wOGroups?.forEach { group ->
                group.exerciseMetaList?.forEach {
                    if (it.ref_type == ExerciseType.REPS.value || it.ref_type == ExerciseType.REPS_W_WEIGHT.value) {
                        return true
                    }
                }
            }
        }
        return false
    }

    val utteranceLiveData: MutableLiveData<Boolean>? get() {
        return ttsHelper?.utteranceLD
    }

    fun isUttering(): Boolean {
        return ttsHelper?.isUttering ?: false
    }

    /**
     * speechAssistance is read on each call, so changing the setting affects the next request
     * right away.
     */
    fun requestSpeech(text: String) {
        if (speechAssistance) {
            ttsHelper?.speak(text)
        }
    }

    /**
     * Attaches the workout as meta and source on the live copy, then builds the snapshot. The log
     * map is rebuilt from copied entries, so later log edits on localCopy do not reach the
     * snapshot. An empty workoutId is filled in with the day and workout id.
     */
    open fun onDayWiseCopy() {
        WorkoutDayWiseRepository.localCopy?.let {
            it.dayWise.meta = workout
            it.dayWise.source = workout?.source

            val log = it.dayWise.log?.let { hashMap ->
                val copy = hashMapOf<String, ArrayList<WorkoutLog>>()
                hashMap.forEach { m ->
                    val list = ArrayList<WorkoutLog>()
                    m.value.forEach { log ->
                        list.add(log.copy())
                    }
                    copy[m.key] = list
                }
                copy
            }

            val copyWise = it.dayWise.copy()
            log?.let { l ->
                copyWise.log = l
            }

            if (copyWise.workoutId.isEmpty()) {
                copyWise.workoutId = "${dayId}:${workout?.id}"
            }

            dayWiseInitialState = WorkoutDayWiseWrap(it.id, it.remotePath, copyWise)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the speech engine when the view model is destroyed.
        ttsHelper?.shutdown()
    }
}
