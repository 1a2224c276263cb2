/*
 * Carries the photo paths between Android components as a Parcelable, written field by field.
 */
package com.seltafen.fitness.modules.progress.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Paths of the photos taken, all named after imageIdentifier.
 */
class CameraResponse(
    var imageIdentifier: String?,
    var frontFilePath: String? = null,
    var sideFilePath: String? = null,
    var backFilePath: String? = null
) : Parcelable {

    /**
     * Fields are written in constructor order, and createFromParcel reads them back in that same
     * order, so any added field must change both together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imageIdentifier)
        parcel.writeString(frontFilePath)
        parcel.writeString(sideFilePath)
        parcel.writeString(backFilePath)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion is named CREATOR, which is the name Android's Parcelable lookup requires.
     */
    companion object CREATOR : Parcelable.Creator<CameraResponse> {
        override fun createFromParcel(parcel: Parcel): CameraResponse = CameraResponse(
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()
        )

        override fun newArray(size: Int): Array<CameraResponse?> = arrayOfNulls(size)
    }
}
