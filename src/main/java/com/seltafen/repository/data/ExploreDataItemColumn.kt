/*
 * Holds three float column values named lg, md and sm, read from JSON through Moshi and passed
 * between Android components as a Parcelable.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

data class ExploreDataItemColumn(@Json(name = "lg") var lg: Float, @Json(name = "md") var md: Float, @Json(name = "sm") var sm: Float) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(lg)
        parcel.writeFloat(md)
        parcel.writeFloat(sm)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExploreDataItemColumn> {
        /**
         * Reads the floats back in the order writeToParcel wrote them, lg then md then sm, because
         * parcel fields carry no names.
         */
        override fun createFromParcel(parcel: Parcel): ExploreDataItemColumn {
            return ExploreDataItemColumn(
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readFloat()
            )
        }

        override fun newArray(size: Int): Array<ExploreDataItemColumn?> {
            return arrayOfNulls(size)
        }
    }
}
