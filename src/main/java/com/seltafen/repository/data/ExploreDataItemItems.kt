/*
 * Holds one entry of an explore listing, read from JSON through Moshi field names and passed
 * between Android components as a Parcelable. The locale-aware getters pass each base string and
 * its locale map to the localized extension on every read. updateThumbnail fills a missing
 * thumbnail from the trainer's configured fallback images. writeToParcel and
 * CREATOR.createFromParcel must handle fields in exactly the same order. Each nullable map,
 * number, flag, object and list is written as a 0/1 presence marker followed by its contents, and
 * alternatives nest the same layout recursively.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.extension.localized
import com.squareup.moshi.Json

data class ExploreDataItemItems(
    @Json(name = "id") var id: String?,
    @Deprecated("No more in use")
    @Json(name = "sub_type") var sub_type: String?,
    @Json(name = "type") var type: String,
    @Json(name = "dtype") var dtype: String?,
    @Json(name = "thumbnail") var thumbnail: String?,
    @Json(name = "title") var title: String?,
    @Json(name = "title_locales") var title_locales: Map<String, String>?,
    @Json(name = "sub_title") var sub_title: String?,
    @Json(name = "sub_title_locales") var sub_title_locales: Map<String, String>?,
    @Json(name = "alt_name") var alt_name: String?,
    @Json(name = "alt_name_locales") var alt_name_locales: Map<String, String>?,
    @Json(name = "alt_color") var alt_color: String?,
    @Json(name = "desc") var desc: String?,
    @Json(name = "schtag") var schtag: String?,
    @Json(name = "tag") var tag: String?,
    @Json(name = "tag_locales") var tag_locales: Map<String, String>?,
    @Json(name = "duration") var duration: Int?,
    @Json(name = "durationType") var durationType: String?,
    @Json(name = "duration_text") val duration_text: String? = null,
    @Json(name = "duration_text_locales") val duration_text_locales: Map<String, String>? = null,
    @Json(name = "target_area") var target_area: List<String>?,
    @Json(name = "macros") var macros: Macros?,
    @Json(name = "serving") var serving: String?,
    @Json(name = "url") var url: String?,
    @Json(name = "intensity") var intensity: String?,
    @Json(name = "is_single_video") var isSingleVideo: Boolean?,
    @Json(name = "alternatives") var alternatives: List<ExploreDataItemItems>?,
    @Json(name = "link") var link: String?,
    @Json(name = "media") var media: List<MediaModel>?,
    @Json(name = "document") var document: List<MediaModel>?
) : Parcelable {

    // Recomputed on each read from title and title_locales, and null whenever title is null,
    // whatever the locale map holds.
    var titleLocalized: String? = ""
        get() = title?.localized(title_locales)

    var subTitleLocalized: String? = ""
        get() = sub_title?.localized(sub_title_locales)

    var altNameLocalized: String? = ""
        get() = alt_name?.localized(alt_name_locales)

    var tagLocalized: String? = ""
        get() = tag?.localized(tag_locales)

    // Same pattern as the other localized getters: null when duration_text is null.
    var durationTextLocalized: String? = ""
        get() = duration_text?.localized(duration_text_locales)

    // Falls back to the trainer's default image when the thumbnail is missing or empty
    fun updateThumbnail(isNutritionData: Boolean) {
        // Only workout and meal plan entries get a fallback, and every other type keeps its
        // thumbnail untouched.
        if (type == ExploreEntryType.WORKOUTS.value || type == ExploreEntryType.MEAL_PLANS.value) {
            // The safe-call chain yields null if the trainer, its app config or the fallback
            // images are absent.
            val thumbnailUrl =
                TrainerRepository.trainer?.trainer?.appConfig?.fallbackImages?.run {
                    // The caller decides which fallback applies, because the type check above
                    // admits both workouts and meal plans.
                    if (isNutritionData) nutritionImage else workoutImage
                }
            // A non-empty thumbnail is kept. An empty string is replaced, so "" with no configured
            // fallback becomes null.
            thumbnail = if (thumbnail.isNullOrEmpty()) thumbnailUrl else thumbnail
        }
    }

    // True only when the list is non-null and has at least one element.
    val hasAlternatives: Boolean
        get() = !(alternatives.isNullOrEmpty())

    // Android locates this creator through the CREATOR name to rebuild instances and arrays from a
    // parcel.
    companion object CREATOR : Parcelable.Creator<ExploreDataItemItems> {
        override fun createFromParcel(parcel: Parcel): ExploreDataItemItems {
            // Arguments are read positionally in constructor order, which must match the write
            // order in writeToParcel field for field.
            return ExploreDataItemItems(
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    val size = parcel.readInt()
                    // LinkedHashMap keeps entries in the order they were written and is presized
                    // to the stored count.
                    LinkedHashMap<String, String>(size).apply {
                        repeat(size) {
                            // Keys and values are asserted non-null, matching the non-null String
                            // types the map is declared with on the write side.
                            put(parcel.readString()!!, parcel.readString()!!)
                        }
                    }
                },
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    val size = parcel.readInt()
                    LinkedHashMap<String, String>(size).apply {
                        repeat(size) {
                            put(parcel.readString()!!, parcel.readString()!!)
                        }
                    }
                },
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    val size = parcel.readInt()
                    LinkedHashMap<String, String>(size).apply {
                        repeat(size) {
                            put(parcel.readString()!!, parcel.readString()!!)
                        }
                    }
                },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    val size = parcel.readInt()
                    LinkedHashMap<String, String>(size).apply {
                        repeat(size) {
                            put(parcel.readString()!!, parcel.readString()!!)
                        }
                    }
                },
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    val size = parcel.readInt()
                    LinkedHashMap<String, String>(size).apply {
                        repeat(size) {
                            put(parcel.readString()!!, parcel.readString()!!)
                        }
                    }
                },
                parcel.createStringArrayList(),
                if (parcel.readInt() == 0) null else Macros.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt() != 0
                },
                if (parcel.readInt() == 0) null else arrayListOf<ExploreDataItemItems>().apply {
                    repeat(parcel.readInt()) {
                        add(ExploreDataItemItems.CREATOR.createFromParcel(parcel))
                    }
                },
                parcel.readString(),
                if (parcel.readInt() == 0) null else arrayListOf<MediaModel>().apply {
                    repeat(parcel.readInt()) {
                        add(MediaModel.CREATOR.createFromParcel(parcel))
                    }
                },
                if (parcel.readInt() == 0) null else arrayListOf<MediaModel>().apply {
                    repeat(parcel.readInt()) {
                        add(MediaModel.CREATOR.createFromParcel(parcel))
                    }
                },

                )
        }

        // Used by Android for Parcelable arrays, and every slot starts as null.
        override fun newArray(size: Int): Array<ExploreDataItemItems?> {
            return arrayOfNulls(size)
        }
    }

    // The write order here is the contract for createFromParcel. A field added or moved must
    // change at the same position in both places.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(sub_type)
        parcel.writeString(type)
        parcel.writeString(dtype)
        parcel.writeString(thumbnail)
        parcel.writeString(title)
        // Locale maps are written as a marker, a size, then each key/value pair in the map's
        // iteration order.
        if (title_locales == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(title_locales!!.size)
            title_locales!!.entries.forEach {
                parcel.writeString(it.key)
                parcel.writeString(it.value)
            }
        }
        parcel.writeString(sub_title)
        if (sub_title_locales == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(sub_title_locales!!.size)
            sub_title_locales!!.entries.forEach {
                parcel.writeString(it.key)
                parcel.writeString(it.value)
            }
        }
        parcel.writeString(alt_name)
        if (alt_name_locales == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(alt_name_locales!!.size)
            alt_name_locales!!.entries.forEach {
                parcel.writeString(it.key)
                parcel.writeString(it.value)
            }
        }
        parcel.writeString(alt_color)
        parcel.writeString(desc)
        parcel.writeString(schtag)
        parcel.writeString(tag)
        if (tag_locales == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(tag_locales!!.size)
            tag_locales!!.entries.forEach {
                parcel.writeString(it.key)
                parcel.writeString(it.value)
            }
        }
        // A null duration writes only the 0 marker, so the reader must not expect a following int.
        if (duration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(duration!!)
        }
        parcel.writeString(durationType)
        parcel.writeString(duration_text)
        if (duration_text_locales == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(duration_text_locales!!.size)
            duration_text_locales!!.entries.forEach {
                parcel.writeString(it.key)
                parcel.writeString(it.value)
            }
        }
        // writeStringList encodes null itself, so no presence marker precedes it.
        parcel.writeStringList(target_area)
        if (macros == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The macros contents follow the marker directly, with no length prefix.
            macros!!.writeToParcel(parcel, flags)
        }
        parcel.writeString(serving)
        parcel.writeString(url)
        parcel.writeString(intensity)
        if (isSingleVideo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Booleans travel as 1 for true and 0 for false after the presence marker.
            parcel.writeInt(if (isSingleVideo!!) 1 else 0)
        }
        if (alternatives == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(alternatives!!.size)
            // Each alternative writes the full layout, including its own alternatives, so nesting
            // depth is limited only by the data.
            alternatives!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(link)
        if (media == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(media!!.size)
            // Each MediaModel writes itself after the count, mirroring the reader's loop.
            media!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (document == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(document!!.size)
            document!!.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
    }

    // Returns 0, so no special contents are reported for this parcel.
    override fun describeContents(): Int {
        return 0
    }
}
