/*
 * Extension functions that turn cardio, rest and exercise cells into display labels, logging
 * defaults, durations and spoken cues. Exercise values come from exMeta(), whose type or
 * weight_type decides which entry of values or weights is read: fixed reads the first entry,
 * per-set reads entry currentSet - 1, and range reads the bounds. The buildSpeech functions join
 * these helpers (title, primaryText, primaryWt, secondaryText, getDuration) into one sentence,
 * using minute and second words from the given Context.
 */
package com.seltafen.fitness.ui.workout

import android.content.Context
import com.seltafen.fitness.modules.workout.utils.ExerciseRepetitionsType
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.roundToDecimalForth
import com.seltafen.fitness.ui.R
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.data.TAGS
import com.seltafen.repository.data.duration
import com.seltafen.repository.data.WorkoutSetType
import java.util.Locale
import kotlin.math.max

const val FALLBACK_BG_EX_THRESHOLD = 900

const val DIFFERENT_EX_ID = "different_exercises"

fun CardioCell.title(app: Context): String {
    // A non-empty custom cardio title wins. Otherwise the type value picks a localized label, and
    // unknown types fall back to the generic cardio string.
    return if (cardioWorkout?.title?.isNotEmpty() == true) cardioWorkout?.title ?: ""
    else when (type) {
        CardioHIITType.HIGH_INTENSITY.value -> app.getString(R.string.highIntensity)
        CardioHIITType.STEADY_STATE.value -> app.getString(R.string.steadyState)
        CardioHIITType.WARM_UP.value -> app.getString(com.seltafen.fitness.R.string.warmup)
        CardioHIITType.COOL_DOWN.value -> app.getString(com.seltafen.fitness.R.string.cooldown)
        else -> app.getString(R.string.cardio)
    }
}

/**
 * Shows a range only when both durations are positive, e.g. (30, 45) gives "30 - 45". Otherwise
 * the larger one is shown, e.g. (0, 45) gives "45".
 */
fun RestCell.displayText(): String = if (duration1 > 0 && duration2 > 0) "$duration1 - $duration2"
else consideredDuration().toString()

/**
 * Speech and the single-value label both use the larger bound, so (30, 45) counts as 45 seconds.
 */
fun RestCell.consideredDuration(): Int = max(duration1, duration2)

/**
 * currentSet is 1-based, so set 3 reads values[2]. A null list or an index past the end falls back
 * to 10. Range logs its lower bound.
 */
fun ExerciseCell.defaultRepForLogging(): Int {
    val defaultValue = 10
    return exMeta().let { meta ->
        when (meta.type) {
            ExerciseRepetitionsType.FIXED.value -> meta.values?.getOrNull(0)
                ?: defaultValue

            ExerciseRepetitionsType.PERSET.value -> meta.values?.getOrNull(currentSet - 1)
                ?: defaultValue

            ExerciseRepetitionsType.RANGE.value -> meta.values?.firstOrNull()
                ?: defaultValue

            else -> defaultValue
        }
    }
}

/**
 * Uses the same index rules as defaultRepForLogging, but stored weights pass through
 * localUnit("weight") and are rounded. The fallback is converted but not rounded.
 */
fun ExerciseCell.defaultWeightForLogging(defaultValue: Double = 10.0): Double {
    return exMeta().let { meta ->
        when (meta.weight_type) {
            ExerciseRepetitionsType.FIXED.value -> meta.weights?.getOrNull(0)
                ?.localUnit("weight")
                ?.roundToDecimalForth() ?: defaultValue.localUnit("weight")

            ExerciseRepetitionsType.PERSET.value -> meta.weights?.getOrNull(currentSet - 1)
                ?.localUnit("weight")
                ?.roundToDecimalForth() ?: defaultValue.localUnit("weight")

            ExerciseRepetitionsType.RANGE.value -> meta.weights?.firstOrNull()
                ?.localUnit("weight")
                ?.roundToDecimalForth() ?: defaultValue.localUnit("weight")

            else -> defaultValue.localUnit("weight")
        }
    }
}

/**
 * A missing entry renders "0". A range joins both bounds with a hyphen, e.g. [8, 12] gives "8-12",
 * which buildSpeech later replaces with a spoken word.
 */
fun ExerciseCell.primaryText(): String {
    return exMeta().let { meta ->
        when (meta.type) {
            ExerciseRepetitionsType.FIXED.value -> meta.values?.getOrNull(0)?.toString() ?: "0"
            ExerciseRepetitionsType.PERSET.value -> meta.values?.getOrNull(currentSet - 1)
                ?.toString()
                ?: "0"

            ExerciseRepetitionsType.RANGE.value -> {
                val left = meta.values?.getOrNull(0)?.toString() ?: "0"
                val right = meta.values?.getOrNull(1)?.toString() ?: "0"
                "$left-$right"
            }

            else -> "0"
        }
    }
}

fun ExerciseCell.secondaryText(showIndex: Boolean = true, sideOnly: Boolean = false): String {
    // The meta side is preferred over the exercise detail's side. Only a meta side of "none" is
    // cleared to empty, so a "none" coming from the detail still reaches the plain "reps" branch
    // below.
    var side = exMeta().side ?: exWrap()?.exDetail?.side

    if (exMeta().side == "none") {
        side = ""
    }

    // A missing sides tag or an unknown side yields an empty label.
    val locale = TagsRepository.getTagWrap(TAGS.SIDES.value)?.valueOf(side) ?: ""

    return if (isDuration()) {
        if (locale.trim().isEmpty()) "" else {
            val secondaryTextIndex = if (showIndex) perSideIndex.toString() else ""
            val prefix = if (showIndex) "" else "/"
            // A label such as "Per side" becomes "side 2" when the index is shown and "/ side"
            // when it is hidden.
            locale.lowercase(Locale.getDefault()).replace("per", prefix).plus(" ").plus(secondaryTextIndex).trim()
        }
    } else {
        if (side == "none") {
            "reps"
        } else {
            // AMRAP/EMOM groups and side-only requests show just the side label when one exists
            if ((group.type != WorkoutSetType.AMRAP.value && group.type != WorkoutSetType.EMOM.value || locale.isEmpty()) && (!sideOnly || locale.isEmpty())) {
                "reps $locale"
            } else {
                // When the label is empty, the earlier branch is taken instead and yields "reps "
                // with a trailing space.
                locale
            }
        }
    }
}

/**
 * A missing fixed or per-set weight gives an empty string, which buildSpeech uses to leave the
 * weight out. A range fills a missing bound with 0.0.
 */
fun ExerciseCell.primaryWt(): String {
    return exMeta().let { meta ->
        when (meta.weight_type) {
            ExerciseRepetitionsType.FIXED.value -> meta.weights?.getOrNull(0)?.localUnit("weight")
                ?.roundToDecimalForth()?.format(2) ?: ""

            ExerciseRepetitionsType.PERSET.value -> meta.weights?.getOrNull(currentSet - 1)
                ?.localUnit("weight")
                ?.roundToDecimalForth()?.format(2) ?: ""

            ExerciseRepetitionsType.RANGE.value -> {
                val left = (meta.weights?.getOrNull(0) ?: 0.0)
                    .localUnit("weight")
                    .roundToDecimalForth().format(2)
                val right = (meta.weights?.getOrNull(1) ?: 0.0)
                    .localUnit("weight")
                    .roundToDecimalForth().format(2)
                "$left-$right"
            }

            else -> ""
        }
    }
}

fun ExerciseCell.secondaryWt(): String {
    return "weight".localUnit()
}

/**
 * The meta ref_type takes precedence over the detail type. If both are null, the exercise is not a
 * duration.
 */
fun ExerciseCell.isDuration() =
    (ExerciseType.DURATION.value == (exMeta().ref_type ?: exWrap()?.exDetail?.type))

fun BaseExCell.isAmrap(): Boolean {
    return woGroup.type == WorkoutSetType.AMRAP.value
}

fun BaseExCell.isEmom(): Boolean {
    return woGroup.type == WorkoutSetType.EMOM.value
}


/**
 * A null list gives null, which is not 0, so the result is false.
 */
fun ExerciseCell.isFirstExerciseInGroup(): Boolean {
    return group.exerciseMetaList?.indexOf(exercise) == 0
}

fun ExerciseCell.getAmrapDuration(): Int {
    return group.duration ?: 0
}

/**
 * EMOM falls back to 60 per exercise, while AMRAP falls back to 0.
 */
fun ExerciseCell.getEmomDuration(): Int {
    return group.durationPerExercise ?: 60
}

/**
 * Always 0 for non-duration exercises. A range uses its last entry, e.g. [30, 60] gives 60.
 * coerceAtLeast keeps an empty list at index 0, which getOrElse maps to 0.
 */
fun ExerciseCell.getDuration(): Int {
    return exMeta().let { meta ->
        if (!isDuration()) 0 else when (meta.type) {
            ExerciseRepetitionsType.FIXED.value -> meta.values?.getOrElse(0) { 0 } ?: 0

            ExerciseRepetitionsType.PERSET.value ->
                meta.values?.getOrElse(currentSet - 1) { 0 } ?: 0

            ExerciseRepetitionsType.RANGE.value -> meta.values?.let {
                it.getOrElse((it.size - 1).coerceAtLeast(0)) { 0 }
            } ?: 0

            else -> 0
        }
    }
}

fun ExerciseCell.buildSpeech(app: Context): String {
    val title = exWrap()?.exDetail?.nameLocalized ?: ""
    return if (isDuration()) {
        val duration = getDuration()
        // 95 seconds splits into 1 minute and 35 seconds. A zero part is dropped but its
        // surrounding spaces remain.
        val mins = duration / 60
        val secs = (duration % 60)

        "$title ${
            if (mins > 0) "$mins ${
                app.getString(R.string.minutes)
            }" else ""
        } ${if (secs > 0) "$secs ${app.getString(R.string.seconds)}" else ""} "
    } else {
        var reps = primaryText()
        var wt = primaryWt()

        // The hyphen from a range becomes the localized "to" word, so "8-12" is spoken as "8 to
        // 12".
        if (reps.isNotEmpty() && reps.contains("-")) reps = reps.replace("-", " ${app.getString(R.string.toText)} ")
        if (wt.isNotEmpty() && wt.contains("-")) wt = wt.replace("-", " ${app.getString(R.string.toText)} ")

        "$title $reps ${secondaryText()} ${
            if (wt.isNotEmpty()) "$wt ${secondaryWt()}" else ""
        }"
    }
}

/**
 * Returns -1 when the list is null or the exercise is not in it.
 */
fun ExerciseCell.indexOfExerciseInGroup(): Int {
    return group.exerciseMetaList?.indexOf(exercise) ?: -1
}

fun RestCell.buildSpeech(app: Context): String {
    // For example, 90 seconds gives "1 minutes 30 seconds ", which is passed as the argument of
    // the cue_rest_for format.
    val mins = consideredDuration() / 60
    val secs = (consideredDuration() % 60)

    val toSpeak = "${if (mins > 0) "$mins ${app.getString(R.string.minutes)}" else ""} ${
        if (secs > 0) "$secs ${
            app.getString(R.string.seconds)
        }" else ""
    } "

    return app.getString(R.string.cue_rest_for, toSpeak)
}

fun CardioCell.buildSpeech(app: Context): String {
    val title = title(app)
    // A null workout or a null duration gives 0, so only the title and spaces are spoken.
    val duration = cardioWorkout?.duration() ?: 0
    val mins = duration / 60
    val secs = (duration % 60)

    return "$title ${if (mins > 0) "$mins ${app.getString(R.string.minutes)}" else ""} ${
        if (secs > 0) "$secs ${
            app.getString(R.string.seconds)
        }" else ""
    } "
}
