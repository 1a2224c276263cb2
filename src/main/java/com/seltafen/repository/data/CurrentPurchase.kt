/*
 * Models a purchase with a date string and an optional nested pack, mapped to the Firestore fields
 * "date" and "pack". It parcels itself by hand, writing the pack's fields inline after the date.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.PropertyName

data class CurrentPurchase(@get:PropertyName("date")
                           @set:PropertyName("date")
                           var date: String? = null,
                           @get:PropertyName("pack")
                           @set:PropertyName("pack")
                           var pack: CurrentPurchasePack? = null) : Parcelable {
    companion object CREATOR : Parcelable.Creator<CurrentPurchase> {
        override fun createFromParcel(parcel: Parcel): CurrentPurchase {
            // Reads in the same order as the write: the date, then the flag, and the pack's own
            // fields only when the flag is nonzero.
            return CurrentPurchase(parcel.readString(),
                    if (parcel.readInt() == 0) null else CurrentPurchasePack.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<CurrentPurchase?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        // a presence flag precedes the pack
        val pack = this.pack
        if (pack == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Writes the pack's fields directly into this parcel, so createFromParcel must call
            // the pack's CREATOR at this same position.
            pack.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
