/*
 * Describes one explore section as parsed by Moshi, with @Json names matching the snake_case keys,
 * and made Parcelable by the parcelize plugin from its constructor properties. The four localized
 * getters compute their text on each access from a base string and its locale map, and
 * IgnoredOnParcel keeps them out of the parcel. columns maps keys to nullable Float values; items
 * and common_item_config carry the section's entries and their shared settings.
 */
package com.seltafen.repository.data

import android.os.Parcelable
import com.seltafen.repository.extension.localized
import com.squareup.moshi.Json
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * One section of an explore page: its title and texts, colours, how its items are laid out and
 * the items. free items are not locked.
 */
@Parcelize
data class ExploreDataItem(
    @Json(name = "type") var type: String = "",
    @Json(name = "title") var title: String? = null,
    @Json(name = "title_locales") var title_locales: Map<String, String>? = null,
    @Json(name = "description") var description: String? = null,
    @Json(name = "description_locales") var description_locales: Map<String, String>? = null,
    @Json(name = "sub_text") var sub_text: String? = null,
    @Json(name = "sub_text_locales") var sub_text_locales: Map<String, String>? = null,
    @Json(name = "quote") var quote: String? = null,
    @Json(name = "quote_locales") var quote_locales: Map<String, String>? = null,
    @Json(name = "accent_color") var accent_color: String? = null,
    @Json(name = "draws_accent") var draws_accent: Boolean? = null,
    @Json(name = "background") var background: String? = null,
    @Json(name = "mergeable") var mergeable: Boolean? = null,
    @Json(name = "all") var all: Boolean? = null,
    @Json(name = "free") var free: Boolean? = null,
    @Json(name = "direction") var direction: String? = null,
    @Json(name = "kind") var kind: String? = null,
    @Json(name = "columns") var columns: Map<String, Float?>? = null,
    @Json(name = "common_item_config") var common_item_config: ExploreDataItemConfig? = null,
    @Json(name = "items") var items: List<ExploreDataItemItems>? = null
) : Parcelable {

    /**
     * Null when title is null; otherwise localized picks from title_locales, computed afresh on
     * every read.
     */
    @IgnoredOnParcel
    val titleLocalized: String?
        get() = title?.localized(title_locales)

    @IgnoredOnParcel
    val descriptionLocalized: String?
        get() = description?.localized(description_locales)

    @IgnoredOnParcel
    val subTextLocalized: String?
        get() = sub_text?.localized(sub_text_locales)

    /**
     * Same pattern as titleLocalized, on quote and quote_locales.
     */
    @IgnoredOnParcel
    val quoteLocalized: String?
        get() = quote?.localized(quote_locales)
}
