/*
 * Carries one measurement reading with its optional tag, priority and template between Android
 * components as a Parcelable. The writer and the CREATOR read back the same field order. Each
 * nullable field other than the tag sits behind an int flag, 0 for absent and 1 for present.
 */
package com.seltafen.repository.components

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.repository.data.Measurements
import com.seltafen.repository.util.UnitUtils

class MeasurementWrap(
    val key: String,
    var value: Double,
    val tag: TagWrap?,
    val priority: Long?,
    val measurementTemplate: Measurements?
) : Parcelable {

    /**
     * Looks the unit string up through the tag using this key. With no tag, the lookup receives
     * null.
     */
    fun unit(): UnitUtils.UnitMap {
        return UnitUtils.getUnitTypeFromUnitString(tag?.unitTypeOf(key))
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeDouble(value)
        // The tag goes through Java serialization, so a null tag is written and read back as null
        // without a flag.
        parcel.writeSerializable(tag)
        // Nullable fields are prefixed with a presence flag
        if (priority == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(priority)
        }
        if (measurementTemplate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The template writes its own fields inline, so only Measurements.CREATOR can read
            // them back at this position.
            measurementTemplate.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MeasurementWrap> {
            override fun createFromParcel(parcel: Parcel): MeasurementWrap {
                // Reads must follow the write order exactly. Swapping any two lines would shift
                // every later field.
                return MeasurementWrap(
                    parcel.readString()!!,
                    parcel.readDouble(),
                    parcel.readSerializable() as TagWrap?,
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    if (parcel.readInt() == 0) null else Measurements.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<MeasurementWrap?> {
                return arrayOfNulls(size)
            }
        }
    }
}
