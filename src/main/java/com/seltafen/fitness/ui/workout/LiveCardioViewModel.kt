/*
 * Runs a live cardio session by turning a workout into an ordered list of cardio cells and
 * counting each one down. The countdown is a one-second CountDownTimer, and progress goes out
 * through LiveData as remaining seconds, the active index and the upcoming cell. setUp must run
 * before startCardio, which resumes from the day-wise completed count and either starts a single
 * countdown or calls setCurrent. When a counter finishes, it pauses if the background flag is set,
 * otherwise it advances through moveToNext when autoScrollEnabled. Ticks, pause and resume all
 * share lastCardioCountTillFinish, so a resume restarts a fresh timer from the last reported
 * second.
 */
package com.seltafen.fitness.ui.workout

import android.app.Application
import android.os.CountDownTimer
import android.os.Handler
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.seltafen.fitness.modules.workout.utils.CardioType
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.WeekWrap
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.duration
import com.seltafen.repository.prefs.AppPreference
import kotlin.math.roundToInt

class LiveCardioViewModel(
    app: Application,
    private val appPreference: AppPreference
) : BaseWorkoutViewModel(app, appPreference) {

    class PrefViewModelFactory(
        private val mApplication: Application,
        private val appPreference: AppPreference
    ) : ViewModelProvider.Factory {

        /**
         * Ignores modelClass and returns a LiveCardioViewModel whatever class is requested.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return LiveCardioViewModel(mApplication, appPreference) as T
        }
    }

    var cardioCounter: CardioCounter? = null
    /**
     * Seconds left on the current countdown; each tick overwrites it, and resumeCounters rebuilds
     * the timer from it.
     */
    var lastCardioCountTillFinish = 0
    /**
     * Runs delayed counter starts and post-finish actions; pauseCounters and onCleared remove
     * every callback it has pending.
     */
    private val cardioHandler = Handler()

    private val weekWrapLiveData = MutableLiveData<WeekWrap>()
    private val stateCells: ArrayList<CardioCell> = ArrayList()
    val cardioTimerLiveData = MutableLiveData<Int>()
    val stateCellsLiveData = MutableLiveData<List<Cell>>()
    val upcomingCellLiveData = MutableLiveData<Cell>()
    val activeIndexLiveData = MutableLiveData<Int>()
    val delayedPauseLiveData = MutableLiveData<Boolean>()
    val pauseListener = MutableLiveData<Boolean>()
    /**
     * Read only when a counter finishes, so setting it does not pause the timer immediately.
     */
    var isAppInBackground: Boolean? = false

    init {
        // Starts at -1 so activeCell is null (getOrNull(-1)) until startCardio picks an index.
        activeIndex = -1
    }

    fun setUp(wo: Workout, dayId: String) {
        this.workout = wo
        this.dayId = dayId
        initDayWise(wo)
        makeStateCells(wo)
    }

    val activeCell: CardioCell?
        get() {
            return stateCells.getOrNull(activeIndex)
        }

    private fun makeStateCells(workout: Workout) {
        stateCells.clear()

        // With rounds = 3 and both intensities set, this gives H0,S0,H1,S1,H2,S2, then adds a
        // warm-up at the front and a cool-down at the end, for 8 cells. A null rounds value counts
        // as 1.
        if (workout.subType == CardioType.HIIT.value) {
            repeat(workout.rounds ?: 1) { index ->
                workout.highIntensity?.let {
                    stateCells.add(
                        CardioCell(
                            workout,
                            index,
                            it,
                            CardioHIITType.HIGH_INTENSITY.value
                        )
                    )
                }
                workout.steadyState?.let {
                    stateCells.add(
                        CardioCell(
                            workout,
                            index,
                            it,
                            CardioHIITType.STEADY_STATE.value
                        )
                    )
                }
            }

            workout.warmUp?.let {
                val cell = CardioCell(workout, 0, it, CardioHIITType.WARM_UP.value)
                stateCells.add(0, cell)
            }

            workout.coolDown?.let {
                val cell = CardioCell(workout, 0, it, CardioHIITType.COOL_DOWN.value)
                stateCells.add(stateCells.size, cell)
            }

            // Drops cells whose cardio part has a null or non-positive duration, keeping their
            // order, so zero-length phases never get a countdown.
            val filteredList: MutableList<CardioCell> = arrayListOf()
            filteredList.addAll(stateCells.filter {
                (it.cardioWorkout?.duration() ?: 0) > 0
            })
            stateCells.clear()
            stateCells.addAll(filteredList)

        } else if (workout.subType == CardioType.LISS.value) {
            // LISS uses one cell with no cardio part, and startCardio times it from the workout
            // duration instead.
            stateCells.add(CardioCell(workout, 0, null, ""))
        }

        stateCellsLiveData.postValue(stateCells)
    }

    override fun onDayWiseCopy() {
        super.onDayWiseCopy()
        setDayWiseState()
        // For LISS, progress is counted in duration units rather than in cells, matching how
        // moveToNext records completion.
        if (workout?.subType == CardioType.LISS.value) {
            updateExerciseCount(workout?.duration ?: 1)
        } else {
            updateExerciseCount(stateCells.size)
        }
    }

    fun startCardio() {
        if (workout?.subType == CardioType.LISS.value) {
            activeIndex = 0
            // For LISS the stored completed value is subtracted from the duration, e.g. a
            // 600-second workout with 200 completed restarts at 400 seconds.
            var currentCardioCount = WorkoutDayWiseRepository.getLocalCopy()?.dayWise?.completed ?: 0
            lastCardioCountTillFinish = workout?.duration ?: 0

            if (currentCardioCount > 0) {
                lastCardioCountTillFinish =
                    workout?.duration?.minus(currentCardioCount) ?: (currentCardioCount * -1)
            }

            // The counter starts COUNTER_DELAY_IN_MILLIS (100 ms) later, and any earlier counter
            // is cancelled inside the posted block.
            cardioHandler.postDelayed({
                cardioCounter?.cancel()
                cardioCounter =
                    CardioCounter(1000L * lastCardioCountTillFinish, 1000)
                cardioCounter?.start()
            }, COUNTER_DELAY_IN_MILLIS)
        } else {
            // For HIIT the completed count is the index of the next cell to run, and an
            // out-of-range value falls back to the first cell.
            activeIndex = WorkoutDayWiseRepository.getLocalCopy()?.dayWise?.completed ?: 0
            if (activeIndex < 0 || activeIndex >= stateCells.size) activeIndex = 0
            setCurrent()
        }

        startWorkoutLiveData.postValue(true)
        pauseListener.postValue(false)
    }

    private fun setCurrent() {
        activeIndexLiveData.postValue(activeIndex)
        lastCardioCountTillFinish = 0

        // Moving past the last cell ends the workout. pauseCounters and resumeCounters return
        // early in this state, so no timer restarts.
        if (activeIndex >= stateCells.size) {
            cardioCounter?.cancel()
            markComplete()
            workoutFinishLiveData.postValue(true)
            return
        }

        cardioCounter?.cancel()
        val currentCell = stateCells[activeIndex]
        requestSpeech(buildSpeech(currentCell, app))

        // The duration is in seconds, since the counter multiplies it by 1000 to get milliseconds.
        lastCardioCountTillFinish = currentCell.cardioWorkout?.duration() ?: 0

        cardioHandler.postDelayed({
            cardioCounter?.cancel()
            cardioCounter =
                CardioCounter(1000L * lastCardioCountTillFinish, 1000)
            cardioCounter?.start()
        }, COUNTER_DELAY_IN_MILLIS)

        // Show next
        if (activeIndex < stateCells.size - 1) {
            upcomingCellLiveData.postValue(stateCells[activeIndex + 1])
        } else if (activeIndex == stateCells.size - 1) {
            upcomingCellLiveData.postValue(null)
        }

    }

    fun moveToNext() {
        if (workout?.subType == CardioType.HIIT.value) {
            activeCell?.apply {
                // Stores the active cell's position plus one, so a later startCardio resumes at
                // the following cell.
                updateCompleted(stateCells.indexOf(this) + 1)
            }
        } else {
            // LISS stores the full duration, marking the single countdown as done.
            updateCompleted(workout?.duration ?: 1)
        }
        activeIndex++
        setCurrent()
    }

    private val COUNTER_DELAY_IN_MILLIS: Long = 100

    fun requestPause() {
        pauseCounters()
        pauseListener.postValue(true)
    }

    fun requestResume() {
        resumeCounters()
        pauseListener.postValue(false)
    }

    /**
     * Removing the handler callbacks also cancels a pending counter start or a pending post-finish
     * advance.
     */
    private fun pauseCounters() {
        if (activeIndex >= stateCells.size) return
        cardioCounter?.cancel()
        cardioHandler.removeCallbacksAndMessages(null)
    }

    /**
     * A CountDownTimer cannot be resumed, so a new one is built for the remaining seconds.
     */
    private fun resumeCounters() {
        if (activeIndex >= stateCells.size) return
        cardioCounter?.cancel()
        cardioCounter = CardioCounter(1000L * lastCardioCountTillFinish, 1000)
        cardioCounter?.start()
    }

    inner class CardioCounter(millis: Long, interval: Long) :
        CountDownTimer(millis, interval) {

        override fun onFinish() {
            // setValue is used here, not postValue, so these callbacks must run on the main
            // thread.
            cardioTimerLiveData.value = 0
            // Waits one second at zero before pausing or advancing.
            cardioHandler.postDelayed({
                if (isAppInBackground == true) requestPause()
                else if (autoScrollEnabled) moveToNext()
            }, 1000)
        }

        override fun onTick(millis: Long) {
            // Rounds to whole seconds, e.g. 4600 ms left shows as 5.
            val counter = (millis.toFloat() / 1000).roundToInt()
            lastCardioCountTillFinish = counter
            cardioTimerLiveData.value = counter
        }
    }

    fun requestDelayedPause() {
        isAppInBackground = true
    }

    fun cancelDelayedPause() {
        isAppInBackground = false
    }

    /**
     * Stops the timer and pending callbacks so none fire after the ViewModel is cleared.
     */
    override fun onCleared() {
        cardioCounter?.cancel()
        cardioHandler.removeCallbacksAndMessages(null)
        super.onCleared()
    }

    /**
     * Sets the background flag on every tick and on finish, then reports through
     * delayedPauseLiveData when done.
     */
    inner class PauseCounter(millis: Long, interval: Long) :
        CountDownTimer(millis, interval) {

        override fun onFinish() {
            isAppInBackground = true
            delayedPauseLiveData.postValue(true)
        }

        override fun onTick(millis: Long) {
            isAppInBackground = true
        }
    }
}
