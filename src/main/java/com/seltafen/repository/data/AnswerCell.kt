/*
 * Parcelable pair of a question id and its answer strings, so it can be passed between Android
 * components.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable

data class AnswerCell(val qId: String, val answers : List<String>) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(qId)
        parcel.writeStringList(answers)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AnswerCell> {
        override fun createFromParcel(parcel: Parcel): AnswerCell {
            // Must read in the same order writeToParcel writes, qId then answers; a different
            // order would misassign the fields.
            return AnswerCell(parcel.readString()!!, parcel.createStringArrayList()!!)
        }

        override fun newArray(size: Int): Array<AnswerCell?> {
            return arrayOfNulls(size)
        }
    }
}
