/*
 * Holds one meal entry of an explore schedule as Moshi reads it from JSON, with every field
 * nullable and left null when its key is absent. updateThumbnail can replace the mutable thumbnail
 * with the trainer's fallback image. Because equals and hashCode both include thumbnail, calling
 * it changes the meal's equality and hash, so it should run before the meal is used as a set
 * element or map key.
 */
package com.seltafen.repository.model.explorehome

import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.Macros
import com.squareup.moshi.Json

data class ExploreScheduleMeal(
    @Json(name = "id") val id: String? = null,
    @Json(name = "type") val type: String? = null,
    @Json(name = "cid") val cid: String? = null,
    @Json(name = "ref_name") val ref_name: String? = null,
    @Json(name = "ref_name_lowercase") val ref_name_lowercase: String? = null,
    @Json(name = "title") val title: String? = null,
    @Json(name = "thumbnail") var thumbnail: String? = null,
    @Json(name = "dtype") val dtype: String? = null,
    @Json(name = "isEmpty") val isEmpty: Boolean? = null,
    @Json(name = "macros") val macros: Macros? = null,
    @Json(name = "num_groups") val num_groups: Int? = null,
    @Json(name = "diet_type") val diet_type: String? = null,
) {

    // Uses the trainer's fallback nutrition image when no thumbnail is set.
    fun updateThumbnail() {
        // ifEmpty handles an empty string and the elvis handles null, so both fall back to the
        // trainer image. A blank string such as " " is kept. If no trainer or fallback image is
        // loaded, the thumbnail ends up null, even when it was "" before.
        thumbnail = thumbnail?.ifEmpty {
            TrainerRepository.trainer?.trainer?.appConfig?.fallbackImages?.nutritionImage
        } ?: TrainerRepository.trainer?.trainer?.appConfig?.fallbackImages?.nutritionImage
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This check also rejects null, because other?.javaClass is then null, so the cast below
        // cannot fail.
        if (javaClass != other?.javaClass) return false

        other as ExploreScheduleMeal

        if (id != other.id) return false
        if (type != other.type) return false
        if (cid != other.cid) return false
        if (ref_name != other.ref_name) return false
        if (ref_name_lowercase != other.ref_name_lowercase) return false
        if (title != other.title) return false
        if (thumbnail != other.thumbnail) return false
        if (dtype != other.dtype) return false
        if (isEmpty != other.isEmpty) return false
        if (macros != other.macros) return false
        if (num_groups != other.num_groups) return false
        if (diet_type != other.diet_type) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the fields in the same order as equals, multiplying by 31 and counting each
        // null as 0. For example, an all-null meal hashes to 0.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (cid?.hashCode() ?: 0)
        result = 31 * result + (ref_name?.hashCode() ?: 0)
        result = 31 * result + (ref_name_lowercase?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (thumbnail?.hashCode() ?: 0)
        result = 31 * result + (dtype?.hashCode() ?: 0)
        result = 31 * result + (isEmpty?.hashCode() ?: 0)
        result = 31 * result + (macros?.hashCode() ?: 0)
        result = 31 * result + (num_groups ?: 0)
        result = 31 * result + (diet_type?.hashCode() ?: 0)
        return result
    }
}
