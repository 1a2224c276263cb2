/*
 * Holds one workout's metadata, read from Firestore by property name and from JSON through Gson.
 * The "title" key fills name on both paths, and "ref_name", "sub_type", "target_area" and
 * "alt_color" fill the camel-case fields. updateThumbnail fills in a missing thumbnail from the
 * trainer's app configuration.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.seltafen.repository.core.TrainerRepository
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

data class ODWorkoutMeta(
    @get:PropertyName("duration")
    @set:PropertyName("duration")
    var duration: Int? = 0,

    @get:PropertyName("type")
    @set:PropertyName("type")
    var type: String? = null,

    @get:PropertyName("sub_type")
    @set:PropertyName("sub_type")
    @SerializedName("sub_type")
    var subType: String? = null,

    @get:PropertyName("id")
    @set:PropertyName("id")
    var id: String? = null,

    @get:PropertyName("title")
    @set:PropertyName("title")
    @SerializedName("title")
    var name: String? = null,

    @get:PropertyName("thumbnail")
    @set:PropertyName("thumbnail")
    var thumbnail: String? = null,

    @get:PropertyName("ref_name")
    @set:PropertyName("ref_name")
    @SerializedName("ref_name")
    var refName: String? = null,

    @get:PropertyName("target_area")
    @set:PropertyName("target_area")
    @SerializedName("target_area")
    var targetArea: List<String>? = null,

    @get:PropertyName("alt_color")
    @set:PropertyName("alt_color")
    @SerializedName("alt_color")
    var altColor: String? = null
) : Model() {
    /**
     * A null or empty thumbnail is replaced by the fallback workout image, while a non-empty one
     * stays as it is. If any link in the trainer chain is null, the result is null, so an empty
     * thumbnail can become null.
     */
    fun updateThumbnail() {
        thumbnail = if (thumbnail.isNullOrEmpty()) {
            TrainerRepository.trainer?.trainer?.appConfig?.fallbackImages?.workoutImage
        } else {
            thumbnail
        }
    }
}
