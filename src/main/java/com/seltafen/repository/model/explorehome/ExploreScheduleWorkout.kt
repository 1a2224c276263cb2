/*
 * Holds one workout entry of an explore schedule, mapped from JSON by the Moshi field names, with
 * alternates holding further entries of the same shape. Equality and hashing are written by hand
 * over a fixed subset of the fields. The thumbnail field counts toward both, so a call to
 * updateThumbnail can change an instance's equality and hash code. Such a call should therefore
 * not be made while the instance is stored as a key in a hash-based collection.
 */
package com.seltafen.repository.model.explorehome

import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.extension.localized
import com.squareup.moshi.Json

data class ExploreScheduleWorkout(
        @Json(name="id")   val id :String? = null,
        @Json(name="type") val type :String? = null,
        @Json(name="cid") val cid :String? = null,
        @Json(name="ref_name") val ref_name :String? = null,
        @Json(name="ref_name_lowercase") val ref_name_lowercase :String? = null,
        @Json(name="title") val title :String? = null,
        @Json(name = "thumbnail") var thumbnail: String? = null,
        @Json(name="dtype") val dtype :String? = null,
        @Json(name="duration") val duration :Int? = null,
        @Json(name="intensity") val intensity :String? = null,
        @Json(name = "target_area") val target_area: List<String>? = null,
        @Json(name = "isEmpty") val isEmpty: Boolean? = null,
        @Json(name = "is_single_video") val is_single_video: Boolean? = null,
        @Json(name = "alt_name") var alt_name: String?,
        @Json(name = "alt_name_locales") var alt_name_locales: Map<String, String>?,
        @Json(name = "alt_color") var alt_color: String?,
        @Json(name = "alternates") val alternates: List<ExploreScheduleWorkout>? = null
) {
    // The getter always derives the value from alt_name and its locales
    var altNameLocalized: String? = ""
        get() = alt_name?.localized(alt_name_locales)

    /**
     * If the thumbnail is null or empty, this sets it to the workout fallback image from the
     * trainer's app config; for example, an empty thumbnail with no trainer loaded becomes null.
     */
    fun updateThumbnail() {
        thumbnail =
                thumbnail?.takeIf { it.isNotEmpty() }
                        ?: TrainerRepository.trainer?.trainer?.appConfig?.fallbackImages?.workoutImage
    }

    // target_area and the alt_* fields take no part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Returns false for null and for any object of another class.
        if (javaClass != other?.javaClass) return false

        other as ExploreScheduleWorkout

        if (id != other.id) return false
        if (type != other.type) return false
        if (cid != other.cid) return false
        if (ref_name != other.ref_name) return false
        if (ref_name_lowercase != other.ref_name_lowercase) return false
        if (title != other.title) return false
        if (thumbnail != other.thumbnail) return false
        if (dtype != other.dtype) return false
        if (duration != other.duration) return false
        if (intensity != other.intensity) return false
        if (isEmpty != other.isEmpty) return false
        if (is_single_video != other.is_single_video) return false
        // Compares the two lists element by element, which applies this same equals to each nested
        // alternate.
        if (alternates != other.alternates) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal objects get equal hashes; a null field adds 0
     * before the next multiplication by 31.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (cid?.hashCode() ?: 0)
        result = 31 * result + (ref_name?.hashCode() ?: 0)
        result = 31 * result + (ref_name_lowercase?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (thumbnail?.hashCode() ?: 0)
        result = 31 * result + (dtype?.hashCode() ?: 0)
        // The Int duration is used directly as its own hash.
        result = 31 * result + (duration ?: 0)
        result = 31 * result + (intensity?.hashCode() ?: 0)
        result = 31 * result + (isEmpty?.hashCode() ?: 0)
        result = 31 * result + (is_single_video?.hashCode() ?: 0)
        result = 31 * result + (alternates?.hashCode() ?: 0)
        return result
    }
}
