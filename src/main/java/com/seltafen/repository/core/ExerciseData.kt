/*
 * Bundles an exercise's metadata with its wrapped details so the pair can travel through a Parcel,
 * writing the metadata first and the wrap as a Serializable, then reading them back in the same
 * order.
 */
package com.seltafen.repository.core

import android.os.Parcel
import android.os.Parcelable

import com.seltafen.repository.components.ExerciseWrap
import com.seltafen.repository.data.ExerciseMeta

data class ExerciseData(val exMeta: ExerciseMeta, val exWrap: ExerciseWrap) :
    Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        exMeta.writeToParcel(parcel, flags)
        parcel.writeSerializable(exWrap)
    }

    /**
     * Shows the localized exercise name, or "N/A" when it is null.
     */
    override fun toString(): String {
        return (exWrap.exDetail.nameLocalized?.let {
            it
        } ?: "N/A")

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExerciseData> = object : Parcelable.Creator<ExerciseData> {
            // Must read in exactly the order writeToParcel wrote: metadata, then the serialized
            // wrap.
            override fun createFromParcel(parcel: Parcel): ExerciseData {
                return ExerciseData(
                    ExerciseMeta.CREATOR.createFromParcel(parcel),
                    parcel.readSerializable() as ExerciseWrap
                )
            }

            override fun newArray(size: Int): Array<ExerciseData?> {
                return arrayOfNulls(size)
            }
        }
    }

}
