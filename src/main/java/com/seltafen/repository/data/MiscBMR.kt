/*
 * Holds the optional macros block of a Firestore document under the "macros" property and lets it
 * travel in a Parcel. writeToParcel and CREATOR.createFromParcel must stay in step: first one int
 * flag, then the macros payload only when that flag is 1.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.PropertyName

/*

Model class for BMR Details section. Provides macro data
 */
data class MiscBMR(

    @get:PropertyName("macros")
    @set:PropertyName("macros")
    var macros: Macros? = null

) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A leading 0/1 flag marks whether macros follows
        val macros = macros
        if (macros == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            macros.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MiscBMR> {
        /**
         * The flag is read before anything else, as writeToParcel wrote it; any value other than 0
         * is taken as meaning macros follows.
         */
        override fun createFromParcel(parcel: Parcel): MiscBMR {
            return MiscBMR(
                if (parcel.readInt() == 0) null else Macros.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<MiscBMR?> {
            return arrayOfNulls(size)
        }
    }
}
