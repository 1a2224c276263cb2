/*
 * Describes how one measurement is tracked, read from Firestore and passed through parcels. key is
 * excluded from Firestore, so Firestore neither reads nor writes it. compareTo orders by priority,
 * so a list of these sorts with Kotlin's sort functions. The parcel layout is the five nullable
 * flags and numbers through writeValue, then value, key and unit as strings.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * How a measurement (keyed by its tag key) is tracked: shown in check-ins, its order, target and
 * whether it may be left empty. value is its label, unit its unit type. Ordered by priority, none first.
 */
data class Measurements(
    @get:PropertyName("tracking") @set:PropertyName("tracking") var tracking: Boolean? = null,
    @get:PropertyName("priority") @set:PropertyName("priority") var priority: Long? = null,
    @get:PropertyName("target") @set:PropertyName("target") var target: Double? = null,
    @get:PropertyName("optional") @set:PropertyName("optional") var optional: Boolean? = null,
    @get:PropertyName("user_enabled") @set:PropertyName("user_enabled") var userEnabled: Boolean? = null,
    @get:PropertyName("value") @set:PropertyName("value") var value: String? = null,
    @get:Exclude @set:Exclude var key: String? = null,
    @get:PropertyName("unit") @set:PropertyName("unit") var unit: String? = null
) : Parcelable, Comparable<Measurements> {

    /**
     * compareValues puts a null priority before any number: priorities null, 3, 1 sort as null, 1,
     * 3.
     */
    override fun compareTo(other: Measurements): Int = compareValues(priority, other.priority)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(tracking)
        parcel.writeValue(priority)
        parcel.writeValue(target)
        parcel.writeValue(optional)
        parcel.writeValue(userEnabled)
        parcel.writeString(value)
        parcel.writeString(key)
        parcel.writeString(unit)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Measurements> {
        override fun createFromParcel(parcel: Parcel): Measurements {
            // One class loader serves every readValue call; each value is cast back to the type
            // written, in writeToParcel's order, so priority stays a Long, target a Double, and
            // nulls remain null.
            val loader = Measurements::class.java.classLoader
            return Measurements(
                parcel.readValue(loader) as Boolean?,
                parcel.readValue(loader) as Long?,
                parcel.readValue(loader) as Double?,
                parcel.readValue(loader) as Boolean?,
                parcel.readValue(loader) as Boolean?,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Measurements?> {
            return arrayOfNulls(size)
        }
    }
}
