/*
 * Wraps a workout and its display options as a home-screen list cell that can be sent through an
 * Android Parcel. writeToParcel writes the fields in declaration order, and the Parcel constructor
 * reads them back in that same order, so the two must always change together. Each nullable field
 * is preceded by an int flag, 0 for absent and 1 for present, and enums are stored as their
 * constant names.
 */
package com.seltafen.fitness.modules.home.cell.homeActivity

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.fitness.modules.home.model.WorkoutModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.WoMainButtonType

data class WorkoutCell(
    val workout: WorkoutModel,
    val altWorkouts: List<WorkoutModel>? = null,
    val viewType: String? = "",
    val showsHomeCardPattern: Boolean = true,
    var showRedirection: WO_REDIRECTION? = null,
    var daysUntilStart: Int? = null,
    val woMainButtonType: WoMainButtonType = WoMainButtonType.TILE,

    ) : Cell, Parcelable {

    /**
     * A read that falls out of step with writeToParcel shifts every later field, and valueOf
     * throws if a stored name no longer matches a constant.
     */
    constructor(parcel: Parcel) : this(
        WorkoutModel.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() != 0) {
            // The entry count is written right after the presence flag, so it is read before the
            // workouts themselves.
            val size = parcel.readInt()
            val array = ArrayList<WorkoutModel>(size)
            for (i in 0 until size) {
                array.add(WorkoutModel.CREATOR.createFromParcel(parcel))
            }
            array
        } else null,
        parcel.readString(),
        parcel.readInt() != 0,
        if (parcel.readInt() != 0) WO_REDIRECTION.valueOf(parcel.readString()!!) else null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        WoMainButtonType.valueOf(parcel.readString()!!)

    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        workout.writeToParcel(parcel, flags)
        if (altWorkouts == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(altWorkouts.size)
            altWorkouts.forEach { it.writeToParcel(parcel, flags) }
        }
        parcel.writeString(viewType)
        parcel.writeInt(if (showsHomeCardPattern) 1 else 0)
        if (showRedirection == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(showRedirection!!.name)
        }
        if (daysUntilStart == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(daysUntilStart!!)
        }
        // Written last to match the final read in the Parcel constructor.
        parcel.writeString(woMainButtonType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WorkoutCell> {
        override fun createFromParcel(parcel: Parcel): WorkoutCell {
            return WorkoutCell(parcel)
        }

        override fun newArray(size: Int): Array<WorkoutCell?> {
            return arrayOfNulls(size)
        }
    }
}
