/*
 * Sends a check-in's week, date and photos across parcels. writeTypedList sends each PhotoModel
 * through its own writeToParcel, and PhotoModel.CREATOR rebuilds them.
 */
package com.seltafen.fitness.modules.checkin.models

import android.os.Parcel
import android.os.Parcelable

/**
 * What the photo pager shows: the week and date of a check-in and its photos.
 */
class ProgressFragmentBundle(
    val week: String?,
    val date: String?,
    val imagesList: List<PhotoModel>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(week)
        parcel.writeString(date)
        parcel.writeTypedList(imagesList)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProgressFragmentBundle> {
        /**
         * A missing list reads back as an empty list rather than null.
         */
        override fun createFromParcel(parcel: Parcel): ProgressFragmentBundle = ProgressFragmentBundle(
            parcel.readString(),
            parcel.readString(),
            parcel.createTypedArrayList(PhotoModel.CREATOR) ?: emptyList()
        )

        override fun newArray(size: Int): Array<ProgressFragmentBundle?> = arrayOfNulls(size)
    }
}
