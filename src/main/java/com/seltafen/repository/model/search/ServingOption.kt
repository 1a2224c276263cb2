/*
 * A serving choice with an optional id, label and size that can be passed in a Bundle or Intent.
 * writeToParcel writes the fields in order, and CREATOR.createFromParcel reads them back in that
 * same order, so any added field goes into both.
 */
package com.seltafen.repository.model.search

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class ServingOption(
    @Json(name = "id") val id: String? = null,
    @Json(name = "label") val label: String? = null,
    @Json(name = "serving_size") val servingSize: Double? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(label)
        // writeValue records the boxed type, so a null size reads back as null rather than as 0.0.
        parcel.writeValue(servingSize)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ServingOption> {
        override fun createFromParcel(parcel: Parcel) = ServingOption(
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Double::class.java.classLoader) as Double?
        )

        override fun newArray(size: Int): Array<ServingOption?> = arrayOfNulls(size)
    }
}
