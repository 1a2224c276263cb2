package com.seltafen.fitness.modules.home.model

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.repository.data.Workout

/**
 * A workout as a card shows it: displayName heads the card, workoutProgressPercent is the share
 * of its exercises done.
 */
data class WorkoutModel(
    val displayName: String?,
    val workout: Workout?,
    var workoutProgressPercent: Double? = null
) : Parcelable {

    val title: String?
        get() = displayName

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(Workout::class.java.classLoader),
        parcel.readValue(Double::class.java.classLoader) as? Double
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayName)
        parcel.writeParcelable(workout, flags)
        parcel.writeValue(workoutProgressPercent)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<WorkoutModel> {
        override fun createFromParcel(parcel: Parcel): WorkoutModel = WorkoutModel(parcel)

        override fun newArray(size: Int): Array<WorkoutModel?> = arrayOfNulls(size)
    }
}
