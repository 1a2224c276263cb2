/*
 * Holds credentials and a user id stored in Firestore under snake_case keys, and passes them
 * between Android components as a Parcelable.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.PropertyName

data class FitBitInfo(@get:PropertyName("access_token") @set:PropertyName("access_token") var accessToken: String? = null,
                      @get:PropertyName("refresh_token") @set:PropertyName("refresh_token") var refreshToken: String? = null,
                      @get:PropertyName("user_id") @set:PropertyName("user_id") var userId: String? = null) : Parcelable {

    companion object CREATOR : Parcelable.Creator<FitBitInfo> {
        override fun createFromParcel(parcel: Parcel): FitBitInfo {
            // The read order of access token, refresh token and then user id must match
            // writeToParcel, or the values come back in the wrong fields.
            return FitBitInfo(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<FitBitInfo?> {
            return kotlin.arrayOfNulls(size)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(accessToken)
        out.writeString(refreshToken)
        out.writeString(userId)
    }

    override fun describeContents(): Int {
        // Zero means the parcel carries no file descriptors.
        return 0
    }

}
