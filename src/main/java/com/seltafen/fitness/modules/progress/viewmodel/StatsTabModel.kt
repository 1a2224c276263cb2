/*
 * Holds one stats tab's type, title, and yyyyMMdd start and end dates, and makes the tab
 * Parcelable. writeToParcel and createFromParcel must use the same field order: the type as its
 * enum name, then the title, start date and end date.
 */
package com.seltafen.fitness.modules.progress.viewmodel

import android.os.Parcel
import android.os.Parcelable

data class StatsTabModel(
    val tabType: StatsRangeType,
    val tabTitle: String,
    val tabStartDate: String,
    val tabEndDate: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tabType.name)
        parcel.writeString(tabTitle)
        parcel.writeString(tabStartDate)
        parcel.writeString(tabEndDate)
    }

    companion object CREATOR : Parcelable.Creator<StatsTabModel> {
        /**
         * A null string or an unknown type name throws while reading.
         */
        override fun createFromParcel(parcel: Parcel): StatsTabModel {
            return StatsTabModel(
                StatsRangeType.valueOf(parcel.readString()!!), parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<StatsTabModel?> {
            return arrayOfNulls(size)
        }
    }

}
