/*
 * Maps an exercise document from Firestore, with PropertyName keeping the stored snake_case keys,
 * and adds read-only views for display. The localized name and description come from the localized
 * extension applied to the base text and its locale map. Exclude keeps these computed getters from
 * being written back to Firestore. Every stored field is nullable with a null default, so a
 * document missing any key still deserializes with that field left null.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.seltafen.repository.extension.localized
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * An exercise of the trainer's exercises collection. type is how it is logged (an ExerciseType
 * value); alts are the ids of its alternate exercises.
 */
data class ExerciseDetail(
    @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
    @get:PropertyName("name_locales") @set:PropertyName("name_locales") var nameLocales: Map<String, String>? = null,
    @get:PropertyName("desc") @set:PropertyName("desc") var desc: String? = null,
    @get:PropertyName("desc_locales") @set:PropertyName("desc_locales") var descLocales: Map<String, String>? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null,
    @get:PropertyName("side") @set:PropertyName("side") var side: String? = null,
    @get:PropertyName("thumbnail") @set:PropertyName("thumbnail") var thumbnail: String? = null,
    @get:PropertyName("media") @set:PropertyName("media") var media: List<MediaModel>? = null,
    @get:PropertyName("steps") @set:PropertyName("steps") var steps: List<String>? = null,
    @get:PropertyName("alts") @set:PropertyName("alts") var alts: List<String>? = null,
    @get:PropertyName("muscle_groups") @set:PropertyName("muscle_groups") var muscleGroups: List<String>? = null,
    @get:PropertyName("equipments") @set:PropertyName("equipments") var equipments: List<String>? = null,
    @get:PropertyName("body_parts") @set:PropertyName("body_parts") var bodyParts: List<String>? = null,
    @get:PropertyName("mute_video") @set:PropertyName("mute_video") var isMuteVideo: Boolean? = null,
    @get:PropertyName("crop_square") @set:PropertyName("crop_square") var isCropSquare: Boolean? = null
) : Model() {

    /**
     * Null whenever name is null, whatever nameLocales holds; otherwise the result of localized on
     * name and nameLocales, computed again on each read.
     */
    val nameLocalized: String?
        @Exclude get() = name?.localized(nameLocales)

    /**
     * Same rule as nameLocalized: null only when desc is null, otherwise localized on desc and
     * descLocales.
     */
    val descLocalized: String?
        @Exclude get() = desc?.localized(descLocales)

    /**
     * The media downloaded for offline use: the first one.
     */
    val exerciseMedia: MediaModel?
        @Exclude get() = media?.firstOrNull()
}
