package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable

/**
 * One serving option of a food: its key, label, size per unit, number of units and the macros of
 * those units. selectedType says whether the quantity counts servings or serving size.
 */
data class Serving(
    var id: String? = null,
    var label: String? = null,
    var servingSize: Double? = null,
    var qty: Double? = 1.0,
    var macros: Macros? = null,
    var selectedType: String? = null
) : Parcelable {

    /**
     * Size of all units together, e.g. size 50 with qty 3 gives 150.
     */
    fun totalServingSize(): Double = (servingSize ?: 0.0) * (qty ?: 1.0)

    /**
     * macros hold one unit, so they are scaled by qty.
     */
    fun totalMacros(): Macros? = macros?.times(qty ?: 1.0)

    /** What a serving picker shows. */
    override fun toString(): String = label ?: ""

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(label)
        parcel.writeValue(servingSize)
        parcel.writeValue(qty)
        parcel.writeParcelable(macros, flags)
        parcel.writeString(selectedType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Serving> {
        override fun createFromParcel(parcel: Parcel): Serving {
            return Serving(
                parcel.readString(),
                parcel.readString(),
                parcel.readValue(Double::class.java.classLoader) as Double?,
                parcel.readValue(Double::class.java.classLoader) as Double?,
                parcel.readParcelable(Macros::class.java.classLoader),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Serving?> {
            return arrayOfNulls(size)
        }
    }
}
