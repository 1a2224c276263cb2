/*
 * Sends a compared measurement across Android parcels by hand. writeToParcel writes the fields in
 * a fixed order and CREATOR reads them back in that same order, so the two must change together.
 */
package com.seltafen.fitness.modules.checkin.models

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.repository.util.UnitUtils

/**
 * One measurement compared between two check-ins (value1 left, value2 right), with a colour per
 * side.
 */
class ComparisonValueModel(
    val firestoreKey: String,
    val name: String?,
    val value1: Double?,
    val value2: Double?,
    val unitType: UnitUtils.UnitMap,
    val color1: Int,
    val color2: Int
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firestoreKey)
        parcel.writeString(name)
        // writeValue keeps a null Double as null, which writeDouble could not do.
        parcel.writeValue(value1)
        parcel.writeValue(value2)
        // The unit travels as its enum constant name and comes back through valueOf.
        parcel.writeString(unitType.name)
        parcel.writeInt(color1)
        parcel.writeInt(color2)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ComparisonValueModel> {
        /**
         * A null firestoreKey reads back as an empty string, while name and both values keep their
         * nulls.
         */
        override fun createFromParcel(parcel: Parcel): ComparisonValueModel = ComparisonValueModel(
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readValue(Double::class.java.classLoader) as Double?,
            parcel.readValue(Double::class.java.classLoader) as Double?,
            UnitUtils.UnitMap.valueOf(parcel.readString()!!),
            parcel.readInt(),
            parcel.readInt()
        )

        override fun newArray(size: Int): Array<ComparisonValueModel?> = arrayOfNulls(size)
    }
}
