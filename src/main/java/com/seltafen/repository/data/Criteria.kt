/*
 * Holds a list of filter strings, which Firestore maps to the "multi_list_filters" field and which
 * an Android Parcel carries as a single string list.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.PropertyName

data class Criteria(@get:PropertyName("multi_list_filters")
                    @set:PropertyName("multi_list_filters")
                    var multiListFilters: List<String>? = null) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Criteria> {
        override fun createFromParcel(parcel: Parcel): Criteria {
            // Reads back what writeStringList wrote, so a list that was null when written comes
            // back as null.
            return Criteria(parcel.createStringArrayList())
        }

        override fun newArray(size: Int): Array<Criteria?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(multiListFilters)
    }

    override fun describeContents(): Int {
        return 0
    }
}
