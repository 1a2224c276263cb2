/*
 * Models a workout for both Firestore and Android parcels: Firestore maps each constructor
 * property to the field named in its PropertyName, while the parcelize plugin writes the same
 * properties into a Parcel. The Exclude-marked source, alternateTo and optional are never read
 * from or written to Firestore but still travel in a parcel, so they survive passing a workout
 * between screens. The localized getters are derived from the stored names and locale maps and are
 * kept out of both Firestore and parcels. CardioSegment and WOGroup nest inside a workout in the
 * same way, and updateThumbnail fills the image from the trainer loaded in TrainerRepository.
 */
package com.seltafen.repository.data

import android.os.Parcelable
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.extension.localized
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * A workout of the trainer's workouts collection, or a copy of one in a plan week. A structured
 * workout has exercise groups; a single-video one has media; a cardio one has rounds of its
 * segments (subType HIIT) or one steady duration (LISS). Durations are in seconds.
 */
@Parcelize
data class Workout(
    @get:PropertyName("id") @set:PropertyName("id") var id: String? = null,
    @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
    @get:PropertyName("name_locales") @set:PropertyName("name_locales") var nameLocales: Map<String, String>? = null,
    @get:PropertyName("desc") @set:PropertyName("desc") var desc: String? = null,
    @get:PropertyName("desc_locales") @set:PropertyName("desc_locales") var descLocales: Map<String, String>? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null,
    @get:PropertyName("sub_type") @set:PropertyName("sub_type") var subType: String? = null,
    @get:PropertyName("dtype") @set:PropertyName("dtype") var dtype: String? = null,
    @get:PropertyName("ref_name") @set:PropertyName("ref_name") var refName: String? = null,
    @get:PropertyName("alt_name") @set:PropertyName("alt_name") var altName: String? = null,
    @get:PropertyName("alt_name_locales") @set:PropertyName("alt_name_locales") var altNameLocales: Map<String, String>? = null,
    @get:PropertyName("alt_color") @set:PropertyName("alt_color") var altColor: String? = null,
    @get:PropertyName("thumbnail") @set:PropertyName("thumbnail") var thumbnail: String? = null,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null,
    @get:PropertyName("total_duration") @set:PropertyName("total_duration") var totalDuration: Int? = null,
    @get:PropertyName("intro_duration") @set:PropertyName("intro_duration") var introDuration: Int? = null,
    @get:PropertyName("outro_duration") @set:PropertyName("outro_duration") var outroDuration: Int? = null,
    @get:PropertyName("warmup_duration") @set:PropertyName("warmup_duration") var warmupDuration: Int? = null,
    @get:PropertyName("intensity") @set:PropertyName("intensity") var intensity: String? = null,
    @get:PropertyName("target_area") @set:PropertyName("target_area") var targetArea: List<String>? = null,
    @get:PropertyName("is_single_video") @set:PropertyName("is_single_video") var isSingleVideo: Boolean? = null,
    @get:PropertyName("media") @set:PropertyName("media") var media: List<Media>? = null,
    @get:PropertyName("media_bg_off") @set:PropertyName("media_bg_off") var mediaBGOff: Media? = null,
    @get:PropertyName("groups") @set:PropertyName("groups") var wOGroups: List<WOGroup>? = null,
    @get:PropertyName("rounds") @set:PropertyName("rounds") var rounds: Int? = null,
    @get:PropertyName("warm_up") @set:PropertyName("warm_up") var warmUp: CardioSegment? = null,
    @get:PropertyName("high_intensity") @set:PropertyName("high_intensity") var highIntensity: CardioSegment? = null,
    @get:PropertyName("steady_state") @set:PropertyName("steady_state") var steadyState: CardioSegment? = null,
    @get:PropertyName("cool_down") @set:PropertyName("cool_down") var coolDown: CardioSegment? = null,
    @get:PropertyName("target_heart_rate") @set:PropertyName("target_heart_rate") var targetHeartRate: List<Int>? = null,
    @get:PropertyName("no_tint") @set:PropertyName("no_tint") var noTint: Boolean? = null,
    @get:Exclude @set:Exclude var source: String? = null,
    @get:Exclude @set:Exclude var alternateTo: String? = null,
    @get:Exclude @set:Exclude var optional: Boolean = false
) : Parcelable {

    /**
     * For callers that pass the already localized name; it is kept as the name.
     */
    constructor(
        id: String? = null,
        type: String? = null,
        refName: String? = null,
        thumbnail: String? = null,
        subType: String? = null,
        altColor: String? = null,
        duration: Int? = null,
        targetArea: List<String>? = null,
        source: String? = null,
        nameLocalized: String?
    ) : this(
        id = id, name = nameLocalized, type = type, subType = subType, refName = refName,
        altColor = altColor, thumbnail = thumbnail, duration = duration, targetArea = targetArea,
        source = source
    )

    // Derived rather than stored: IgnoredOnParcel keeps it out of the Parcel, so it is recomputed
    // from name and nameLocales after unparcelling, and Exclude stops Firestore from writing it as
    // an extra field. It is null whenever name is null, even if nameLocales has entries. A workout
    // built with the secondary constructor has nameLocales left null, so the localized extension
    // is given only the name that was passed in.
    @IgnoredOnParcel
    val nameLocalized: String?
        @Exclude get() = name?.localized(nameLocales)

    // Same derivation as nameLocalized, from altName and altNameLocales; null when altName is
    // null, whatever the locale map holds.
    @IgnoredOnParcel
    val altNameLocalized: String?
        @Exclude get() = altName?.localized(altNameLocales)

    // Same derivation as nameLocalized, from desc and descLocales; null when desc is null.
    @IgnoredOnParcel
    val descLocalized: String?
        @Exclude get() = desc?.localized(descLocales)

    // Returns the same list as wOGroups, not a copy. Exclude stops Firestore from writing this
    // list a second time as a "woGroups" field next to "groups".
    @IgnoredOnParcel
    val woGroups: List<WOGroup>?
        @Exclude get() = wOGroups

    /**
     * A missing thumbnail takes the trainer's fallback workout image.
     */
    fun updateThumbnail() {
        // Both null and "" count as missing, but a blank string such as " " is kept. An existing
        // thumbnail is never overwritten.
        if (thumbnail.isNullOrEmpty()) {
            // If the trainer has not been loaded yet, or any link in this chain is null, the
            // thumbnail ends up null. An empty-string thumbnail therefore becomes null rather than
            // staying "", so call this after the trainer is loaded.
            thumbnail = TrainerRepository.trainer?.trainer?.appConfig?.fallbackImages?.workoutImage
        }
    }
}

/**
 * One part of a cardio workout (warm-up, high intensity, steady state or cool-down) with its
 * length in minutes and seconds and the target heart rate range.
 */
@Parcelize
data class CardioSegment(
    @get:PropertyName("title") @set:PropertyName("title") var title: String? = null,
    @get:PropertyName("min") @set:PropertyName("min") var min: Int? = null,
    @get:PropertyName("sec") @set:PropertyName("sec") var sec: Int? = null,
    @get:PropertyName("target_heart_rate") @set:PropertyName("target_heart_rate") var targetHeartRate: List<Int>? = null
) : Parcelable

/**
 * Length of the segment in seconds.
 */
fun CardioSegment.duration(): Int = (min ?: 0) * 60 + (sec ?: 0)

/**
 * A group of exercises done together: sets (rounds for circuits) of its exercises, with the rest
 * between them. type is a WorkoutSetType or ExerciseTypeWo value; durations are in seconds.
 */
@Parcelize
data class WOGroup(
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null,
    @get:PropertyName("sets") @set:PropertyName("sets") var sets: Int? = null,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null,
    @get:PropertyName("duration_per_exercise") @set:PropertyName("duration_per_exercise") var durationPerExercise: Int? = null,
    @get:PropertyName("notes") @set:PropertyName("notes") var notes: String? = null,
    @get:PropertyName("rest") @set:PropertyName("rest") var rest: List<Int>? = null,
    @get:PropertyName("rest_after") @set:PropertyName("rest_after") var restAfter: String? = null,
    @get:PropertyName("rest_after_circuit") @set:PropertyName("rest_after_circuit") var restAfterCircuit: List<Int>? = null,
    @get:PropertyName("rest_after_circuit_enable") @set:PropertyName("rest_after_circuit_enable") var restAfterCircuitEnable: Boolean? = null,
    @get:PropertyName("exercises") @set:PropertyName("exercises") var exerciseMetaList: List<ExerciseMeta>? = null
) : Parcelable
