/*
 * Describes a purchased pack (title, ids, duration and its type, mode and subscription duration
 * type) mapped to snake_case Firestore fields. It writes itself to a Parcel and reads itself back
 * in one fixed field order. CurrentPurchase embeds these fields inline in its own parcel, so the
 * write and read order must change together.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.PropertyName

data class CurrentPurchasePack(@get:PropertyName("title")
                               @set:PropertyName("title")
                               var title: String? = null,
                               @get:PropertyName("pack_id")
                               @set:PropertyName("pack_id")
                               var pack_id: String? = null,
                               @get:PropertyName("duration")
                               @set:PropertyName("duration")
                               var duration: Int? = null,
                               @get:PropertyName("duration_type")
                               @set:PropertyName("duration_type")
                               var duration_type: String? = null,
                               @get:PropertyName("id")
                               @set:PropertyName("id")
                               var id: String? = null,
                               @get:PropertyName("mode")
                               @set:PropertyName("mode")
                               var mode: String? = null,
                               @get:PropertyName("subs_duration_type")
                               @set:PropertyName("subs_duration_type")
                               var subs_duration_type: String? = null) : Parcelable {
    companion object CREATOR : Parcelable.Creator<CurrentPurchasePack> {
        override fun createFromParcel(parcel: Parcel): CurrentPurchasePack {
            // Kotlin evaluates the arguments left to right, which matches the write order: title,
            // pack_id, the duration flag and value, then duration_type, id, mode and
            // subs_duration_type.
            return CurrentPurchasePack(parcel.readString(), parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(), parcel.readString(),
                    parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<CurrentPurchasePack?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(pack_id)
        // a presence flag precedes the duration
        val duration = this.duration
        if (duration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(duration)
        }
        // The remaining four strings may be null, and Parcel.writeString records null itself, so
        // they need no presence flag.
        parcel.writeString(duration_type)
        parcel.writeString(id)
        parcel.writeString(mode)
        parcel.writeString(subs_duration_type)
    }

    override fun describeContents(): Int {
        return 0
    }
}
