/*
 * Carries the share screen's data through a fragment arguments Bundle by implementing Parcelable
 * by hand. writeToParcel and CREATOR must handle the same fields in the same order. The first
 * three strings are read back with non-null assertions, while imagePath may be null.
 */
package com.seltafen.fitness.ui.workout.socialshare

import android.os.Parcel
import android.os.Parcelable

data class SocialShareInfo(
    val exerciseName: String,
    val trainerName: String,
    val exerciseDuration: String,
    val exerciseCalories: Int,
    val exerciseHeartRate: Int,
    val imagePath: String?
) : Parcelable {

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.exerciseName)
        parcel.writeString(this.trainerName)
        parcel.writeString(this.exerciseDuration)
        parcel.writeInt(this.exerciseCalories)
        parcel.writeInt(this.exerciseHeartRate)
        parcel.writeString(this.imagePath)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SocialShareInfo> {
            // Reads in the exact order writeToParcel wrote: three strings, two ints, then the
            // nullable path.
            override fun createFromParcel(parcel: Parcel) = SocialShareInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<SocialShareInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
