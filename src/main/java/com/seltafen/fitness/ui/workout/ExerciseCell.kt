/*
 * Holds one exercise occurrence in a workout group for list display, with its log, timing, focus
 * state and any chosen alternate. The base exercise stays in exercise and exerciseWrap, and
 * selectedAlternate holds the choice made by switchAlt. exWrap and exMeta return the alternate's
 * data when one is selected, otherwise the base, so display code should read through them.
 * Completion is read from the attached log.
 */
package com.seltafen.fitness.ui.workout

import com.seltafen.repository.components.ExerciseWrap
import com.seltafen.repository.core.ExerciseData
import com.seltafen.repository.core.ExerciseRepository
import com.seltafen.repository.data.ExerciseMeta
import com.seltafen.repository.data.WOGroup
import com.seltafen.repository.data.WorkoutLog

class ExerciseCell(
    val group: WOGroup,
    val groupIndex: Int,
    val exerciseIndex: Int,
    var currentSet: Int,
    var exerciseWrap: ExerciseWrap?,
    val exercise: ExerciseMeta,
    var exerciseLog: WorkoutLog? = null,
    var isFocused: Boolean = false,
    var startTime : Long = 0,
    var endTime : Long = 0,
    var showBottomBar : Boolean = true,
    var collectiveLogs : List<WorkoutLog>? = null,
    var perSideIndex : Int = 1,
    var exerciseRepeatIndex: Int = 0  // 0 = first occurrence, 1+ = repeat occurrences
) : BaseExCell(group) {
    var alternateExerciseList: List<ExerciseData>? = null
    var selectedAlternate: ExerciseData? = null

    /**
     * For a remote path p in group 2, the key is "p:group2" for the first occurrence and
     * "p:group2:1" for the first repeat; a null wrap puts "null" in place of the path.
     */
    fun logKey() = "${exerciseWrap?.remotePath}:group${groupIndex}${if (exerciseRepeatIndex > 0) ":$exerciseRepeatIndex" else ""}"
    /**
     * The null check runs before the !!, so the repository is only asked when a wrap exists.
     */
    fun hasAlternates() = exerciseWrap != null && ExerciseRepository.getEligibleAlternateIds(exercise, exerciseWrap!!).isNotEmpty()

    fun exWrap() = selectedAlternate?.exWrap ?: exerciseWrap
    fun exMeta() = selectedAlternate?.exMeta ?: exercise
    /**
     * Passing the base exercise's refPath clears the alternate; an unknown ref or an unset list
     * also yields null, which reverts to the base exercise.
     */
    fun switchAlt(exRef: String) {
        selectedAlternate = if (exRef == exercise.refPath) null
        else alternateExerciseList?.find { it.exMeta.refPath == exRef }
    }

    /**
     * A missing log counts as not complete.
     */
    fun isComplete(): Boolean {
        return exerciseLog?.completed == true
    }
}
