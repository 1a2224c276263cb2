/*
 * Holds the display data for one exercise row in a workout detail card, located by its group and
 * exercise indexes, with an optional alternative exercise attached. It implements Parcelable by
 * hand. writeToParcel writes each field in declaration order, the Parcel constructor reads them
 * back in that same order, and CREATOR lets Android rebuild instances from a Parcel.
 */
package com.seltafen.fitness.modules.workout.cell.workoutDetail

import android.os.Parcel
import android.os.Parcelable

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.core.ExerciseData

class WorkoutDetailCardExerciseCell(
    var thumbnail: String?,
    var name: String?,
    var exerciseType: String?,
    var repetitions: String?,
    var weightRepetition: String?,
    var side: String?,
    var exerciseRef: String,
    val groupIndex: Int,
    val exerciseIndex: Int,
    var showBottomBar: Boolean = true,
    val showTopBar: Boolean = true,
    val showAlts: Boolean = false,
    var showAltSelected: Boolean = false,
    var label: String = "",
    var showSelected: Boolean = false,
    var altExData: ExerciseData? = null
) : Cell, Parcelable {

    /**
     * Reads must match writeToParcel in both order and type. Booleans come back from ints, where
     * any nonzero value is true. The two !! reads hold for parcels from writeToParcel, because
     * exerciseRef and label are non-null types and are always written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readParcelable(WorkoutDetailCardExerciseCell::class.java.classLoader)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(thumbnail)
        parcel.writeString(name)
        parcel.writeString(exerciseType)
        parcel.writeString(repetitions)
        parcel.writeString(weightRepetition)
        parcel.writeString(side)
        parcel.writeString(exerciseRef)
        parcel.writeInt(groupIndex)
        parcel.writeInt(exerciseIndex)
        parcel.writeInt(if (showBottomBar) 1 else 0)
        parcel.writeInt(if (showTopBar) 1 else 0)
        parcel.writeInt(if (showAlts) 1 else 0)
        parcel.writeInt(if (showAltSelected) 1 else 0)
        parcel.writeString(label)
        parcel.writeInt(if (showSelected) 1 else 0)
        // altExData may be null; writeParcelable records that, so readParcelable in the
        // constructor returns null again.
        parcel.writeParcelable(altExData, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WorkoutDetailCardExerciseCell> {
            override fun createFromParcel(parcel: Parcel): WorkoutDetailCardExerciseCell {
                return WorkoutDetailCardExerciseCell(parcel)
            }

            override fun newArray(size: Int): Array<WorkoutDetailCardExerciseCell?> {
                return arrayOfNulls(size)
            }
        }
    }
}
