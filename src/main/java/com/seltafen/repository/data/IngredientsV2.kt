/*
 * Groups ingredients under a title for Firestore, Moshi and parcels. The parcel holds title,
 * titleLocales, prep_time and the item list in that order. The nullable map and Long use
 * writeValue so a null survives the round trip, and the list is written with writeTypedList so
 * each Ingredients writes itself through its own writeToParcel.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.repository.extension.localized
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.squareup.moshi.Json

/**
 * A titled group of ingredients, e.g. the ones for a sauce, with its preparation time.
 */
data class IngredientsV2(
    @get:PropertyName("title") @set:PropertyName("title") @Json(name = "title") var title: String = "",
    @get:PropertyName("title_locales") @set:PropertyName("title_locales") @Json(name = "title_locales") var titleLocales: Map<String, String>? = null,
    @get:PropertyName("prep_time") @set:PropertyName("prep_time") @Json(name = "prep_time") var prep_time: Long? = null,
    @get:PropertyName("items") @set:PropertyName("items") @Json(name = "items") var items: List<Ingredients> = emptyList()
) : Parcelable {

    val titleLocalized: String
        @Exclude get() = title.localized(titleLocales)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeValue(titleLocales)
        parcel.writeValue(prep_time)
        // createFromParcel reads this back with Ingredients.CREATOR; a null result becomes an
        // empty list.
        parcel.writeTypedList(items)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IngredientsV2> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): IngredientsV2 {
            // prep_time is read with readValue and cast to Long?, so an absent preparation time
            // stays null instead of becoming 0.
            return IngredientsV2(
                parcel.readString() ?: "",
                parcel.readValue(IngredientsV2::class.java.classLoader) as Map<String, String>?,
                parcel.readValue(Long::class.java.classLoader) as Long?,
                parcel.createTypedArrayList(Ingredients.CREATOR) ?: emptyList()
            )
        }

        override fun newArray(size: Int): Array<IngredientsV2?> {
            return arrayOfNulls(size)
        }
    }
}
