/*
 * Holds a date string, a value string and a last-entry flag as a list cell, and writes them to and
 * rebuilds them from an Android Parcel.
 */
package com.seltafen.fitness.modules.progress.cell

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.fitness.ui.cell.Cell

class GraphLogCell(val date: String,
                   val value: String,var isLast: Boolean = false) : Cell, Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GraphLogCell> = object : Parcelable.Creator<GraphLogCell> {
            // Reads the fields back in the same order writeToParcel writes them, and any nonzero
            // int turns isLast back into true.
            override fun createFromParcel(source: Parcel): GraphLogCell = GraphLogCell(source.readString()!!,source.readString()!!, source.readInt() != 0)
            override fun newArray(size: Int): Array<GraphLogCell?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(date)
        writeString(value)
        writeInt(if (isLast) 1 else 0)
    }
}
