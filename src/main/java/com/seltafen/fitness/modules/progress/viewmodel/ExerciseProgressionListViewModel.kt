/*
 * Turns an exercise aggregate into progression cells and publishes them through LiveData, either
 * as the full list or as a list limited to bookmarked types. observePlanLiveData checks for an
 * active plan, then loadExerciseAggregate attaches a one-shot source to the aggregate LiveData. On
 * success it stores the aggregate in mExerciseAggregate, and getExerciseData reads it to reduce
 * each exercise's reps-with-weight, duration and reps maxima to first and last entries. The cells
 * are sorted with bookmarked cells first, then by name, and posted to one of two LiveData fields
 * chosen by isForBookmark.
 */
package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import com.seltafen.fitness.modules.progress.cell.ProgressionExerciseCell
import com.seltafen.fitness.modules.progress.model.ProgressionExerciseModel
import com.seltafen.fitness.modules.progress.model.ProgressionExerciseValueModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.ExerciseAggregateWrap
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.data.ExerciseMax
import com.seltafen.repository.data.ExerciseType
import java.util.Locale
import kotlin.comparisons.thenBy

class ExerciseProgressionListViewModel(val app: Application) : BaseScopeViewModel(app) {
    /**
     * Set only by a successful load; getExerciseData returns without posting anything while it is
     * null.
     */
    private var mExerciseAggregate: ExerciseAggregateWrap? = null
    val mPlanLive = MediatorLiveData<PlanWrap>()
    private val mExerciseLogs = HashMap<String, HashMap<String, ExerciseMax>>()
    /**
     * Besides holding the full list, this mediator hosts the aggregate source in both modes, even
     * when the result goes to the bookmark field.
     */
    val mExerciseProgressionLive = MediatorLiveData<Event<List<ProgressionExerciseCell>>>()
    val mExerciseProgressionBookmarkLive = MediatorLiveData<Event<List<ProgressionExerciseCell>>>()


    /**
     * Does nothing without an active plan, so neither list LiveData receives a value in that case.
     */
    fun observePlanLiveData(isForBookmark: Boolean) {
        val active = PlanRepository.activePlanWrap
        if (active != null) loadExerciseAggregate(isForBookmark)
    }

    private fun loadExerciseAggregate(isForBookmark: Boolean) {
        // observe the exercise aggregate once
        val data = AggregateRepository.observeExercise()

        // Removing first avoids the exception MediatorLiveData throws when the same source is
        // added again with a different observer.
        mExerciseProgressionLive.removeSource(data)
        // The callback removes its own source on entry, so only the first emission is handled.
        mExerciseProgressionLive.addSource(data) { it ->
            mExerciseProgressionLive.removeSource(data)
            mExerciseLogs.clear()
            val d = it?.data()
            // A failed result or data of another type still posts an empty list, so observers of
            // the chosen field always get an answer.
            if (!it.isSuccessful() || d !is ExerciseAggregateWrap) {
                if (isForBookmark)
                    mExerciseProgressionBookmarkLive.postValue(Event(mutableListOf()))
                else
                    mExerciseProgressionLive.postValue(Event(mutableListOf()))
            } else {
                mExerciseAggregate = d
                getExerciseData(isForBookmark)
            }
        }
    }

    private fun getExerciseData(isForBookmark: Boolean) {
        val exComponentWrap = mExerciseAggregate ?: return
        val map = exComponentWrap.map
        val progressionExercise = mutableListOf<ProgressionExerciseCell>()
        for (key in map.keys) {
            val exercise = map[key] ?: continue
            // An exercise is skipped unless at least one of its three maps has entries.
            if (!(exercise.duration.isNullOrEmpty() && exercise.reps.isNullOrEmpty() && exercise.repsAndWeight.isNullOrEmpty())) {
                val name = exercise.name
                val valueMap = HashMap<String, ProgressionExerciseValueModel>()

                val repsAndWeightList = exercise.repsAndWeight
                // In bookmark mode a type is built only when the exercise's bookmark map marks
                // that type true; otherwise every non-empty type is built.
                if (!repsAndWeightList.isNullOrEmpty() && (!isForBookmark || map[key]?.bookmark?.get(ExerciseType.REPS_W_WEIGHT.value) == true)) {
                    val repsAndWeightHm = LinkedHashMap<String, ExerciseMax>()
                    for (entry in repsAndWeightList.entries) {
                        // Entries with a zero max weight are dropped, so a type whose entries are
                        // all zero gets no value.
                        if (entry.value.maxWeight != 0.0)
                            repsAndWeightHm[entry.key] = entry.value
                    }
                    if (repsAndWeightHm.isNotEmpty()) {
                        // Keys sort by integer value, and non-numeric keys map to null, which
                        // sorts before any number: "10", "2", "x" becomes "x", "2", "10".
                        val keys = repsAndWeightHm.keys.sortedWith(compareBy { it.toIntOrNull() })
                        val first = Pair(keys.first(), repsAndWeightHm[keys.first()])
                        // last exists only with two or more kept entries; a single entry gives
                        // first set and last null.
                        val last = if (keys.size > 1) {
                            val lastKey = keys.last()
                            Pair(lastKey, repsAndWeightHm[lastKey])
                        } else null
                        valueMap[ExerciseType.REPS_W_WEIGHT.value] = ProgressionExerciseValueModel(first, last)
                    }

                }
                val durationList = exercise.duration
                if (!durationList.isNullOrEmpty() && (!isForBookmark || map[key]?.bookmark?.get(ExerciseType.DURATION.value) == true)) {
                    val durationHm = LinkedHashMap<String, ExerciseMax>()
                    for (entry in durationList.entries) {
                        // Same filtering as above, using a non-zero max duration.
                        if (entry.value.maxDuration != 0)
                            durationHm[entry.key] = entry.value
                    }
                    if (durationHm.isNotEmpty()) {
                        val keys = durationHm.keys.sortedWith(compareBy { it.toIntOrNull() })
                        val first = Pair(keys.first(), durationHm[keys.first()])
                        val last = if (keys.size > 1) {
                            val lastKey = keys.last()
                            Pair(lastKey, durationHm[lastKey])
                        } else null
                        valueMap[ExerciseType.DURATION.value] = ProgressionExerciseValueModel(first, last)
                    }
                }
                val repsList = exercise.reps

                if (!repsList.isNullOrEmpty() && (!isForBookmark || map[key]?.bookmark?.get(ExerciseType.REPS.value) == true)) {
                    val repsHm = LinkedHashMap<String, ExerciseMax>()
                    for (entry in repsList.entries) {
                        // Same filtering as above, using non-zero max reps.
                        if (entry.value.maxReps != 0)
                            repsHm[entry.key] = entry.value
                    }
                    if (repsHm.isNotEmpty()) {
                        val keys = repsHm.keys.sortedWith(compareBy { it.toIntOrNull() })
                        val first = Pair(keys.first(), repsHm[keys.first()])
                        val last = if (keys.size > 1) {
                            val lastKey = keys.last()
                            Pair(lastKey, repsHm[lastKey])
                        } else null
                        valueMap[ExerciseType.REPS.value] = ProgressionExerciseValueModel(first, last)
                    }
                }
                // One cell is added per type that has a value, and all cells share this valueMap.
                // An exercise with all three types yields three cells. A missing bookmark entry
                // counts as false.
                if (valueMap.isNotEmpty()) {
                    if (valueMap[ExerciseType.REPS_W_WEIGHT.value] != null) {
                        progressionExercise.add(ProgressionExerciseCell(
                                ProgressionExerciseModel(key,
                                        name ?: "",
                                        ExerciseType.REPS_W_WEIGHT.value,
                                        valueMap,
                                        map[key]?.bookmark?.get(ExerciseType.REPS_W_WEIGHT.value) ?: false)))
                    }

                    if (valueMap[ExerciseType.DURATION.value] != null) {
                        progressionExercise.add(ProgressionExerciseCell(
                                ProgressionExerciseModel(
                                        key,
                                        name ?: "",
                                        ExerciseType.DURATION.value,
                                        valueMap, map[key]?.bookmark?.get(ExerciseType.DURATION.value)
                                        ?: false)))
                    }

                    if (valueMap[ExerciseType.REPS.value] != null) {
                        progressionExercise.add(ProgressionExerciseCell(
                                ProgressionExerciseModel(
                                        key,
                                        name ?: "",
                                        ExerciseType.REPS.value,
                                        valueMap, map[key]?.bookmark?.get(ExerciseType.REPS.value) ?: false)))
                    }
                }
            }
        }
        // Descending on the boolean puts bookmarked cells before the rest. Within each group,
        // names are compared in lowercase using the English locale, and null names come first.
        progressionExercise.sortWith(compareByDescending<ProgressionExerciseCell> { it.exercise.isBookmarked }.thenBy {
            it.exercise.exName?.toLowerCase(
                Locale.ENGLISH
            )
        })
        // The bookmark flag picks the target, matching the empty-result path in
        // loadExerciseAggregate.
        if (isForBookmark)
            mExerciseProgressionBookmarkLive.postValue(Event(progressionExercise))
        else
            mExerciseProgressionLive.postValue(Event(progressionExercise))
    }

}
