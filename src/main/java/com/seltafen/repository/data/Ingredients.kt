/*
 * Models one recipe ingredient for Firestore through PropertyName, for Moshi through @Json and for
 * Android parcels, with the same snake_case key for each. nameLocalized is computed on read and
 * excluded from Firestore. The parcel layout is name, nameLocales, servingSize, servingUnit,
 * servingType, and createFromParcel must read in that order.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.repository.extension.localized
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.squareup.moshi.Json

/**
 * One ingredient of a recipe with its amount.
 */
data class Ingredients(
    @get:PropertyName("name") @set:PropertyName("name") @Json(name = "name") var name: String = "",
    @get:PropertyName("name_locales") @set:PropertyName("name_locales") @Json(name = "name_locales") var nameLocales: Map<String, String>? = null,
    @get:PropertyName("serving_size") @set:PropertyName("serving_size") @Json(name = "serving_size") var servingSize: Double = 0.0,
    @get:PropertyName("serving_unit") @set:PropertyName("serving_unit") @Json(name = "serving_unit") var servingUnit: String = "",
    @get:PropertyName("serving_type") @set:PropertyName("serving_type") @Json(name = "serving_type") var servingType: String = ""
) : Parcelable {

    val nameLocalized: String
        @Exclude get() = name.localized(nameLocales)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // The locale map goes through writeValue, which also records null; createFromParcel reads
        // it back with readValue and an unchecked cast to Map<String, String>.
        parcel.writeValue(nameLocales)
        parcel.writeDouble(servingSize)
        parcel.writeString(servingUnit)
        parcel.writeString(servingType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Ingredients> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): Ingredients {
            // Null strings from the parcel become empty, so the non-null String fields get a value
            // even from a parcel holding nulls.
            return Ingredients(
                parcel.readString() ?: "",
                parcel.readValue(Ingredients::class.java.classLoader) as Map<String, String>?,
                parcel.readDouble(),
                parcel.readString() ?: "",
                parcel.readString() ?: ""
            )
        }

        override fun newArray(size: Int): Array<Ingredients?> {
            return arrayOfNulls(size)
        }
    }
}
