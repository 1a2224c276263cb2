/*
 * Describes how an explore item is drawn, with a type, a stroke flag, an image shape, an aspect
 * map and an alignment, parsed from JSON through Moshi. It is sent between components as a
 * Parcelable. createFromParcel must read fields in exactly the order writeToParcel writes them.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class ExploreDataItemConfig(@Json(name = "type") var type: String,
                                 @Json(name = "stroke") var stroke: Boolean = false,
                                 @Json(name = "image_shape") var image_shape: String?,
                                 @Json(name = "image_aspect") var image_aspect: Map<String, Float?>?,
                                 @Json(name = "alignment") var alignment: String?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        // The boolean is stored as an int, and any nonzero value reads back as true.
        parcel.writeInt(if (stroke) 1 else 0)
        parcel.writeString(image_shape)
        // The map is written as a presence flag (0 for null, 1 otherwise), then its size, then
        // each key with its own presence flag before the float. This lets both a null map and null
        // values survive the round trip.
        if (image_aspect == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(image_aspect!!.size)
            image_aspect!!.forEach {
                parcel.writeString(it.key)
                if (it.value == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    parcel.writeFloat(it.value!!)
                }
            }
        }
        parcel.writeString(alignment)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExploreDataItemConfig> {
        override fun createFromParcel(parcel: Parcel): ExploreDataItemConfig {
            return ExploreDataItemConfig(
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    linkedMapOf<String, Float?>().apply {
                        // The size is read once, when the range is built, so the readInt calls
                        // inside the loop consume the per-entry flags. linkedMapOf keeps entries
                        // in the order they were written.
                        for (i in 0 until parcel.readInt()) {
                            this[parcel.readString()!!] = if (parcel.readInt() != 0) parcel.readFloat() else null
                        }
                    }
                } else null,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ExploreDataItemConfig?> {
            return arrayOfNulls(size)
        }
    }

}
