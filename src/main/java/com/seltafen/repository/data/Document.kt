/*
 * Holds a recipe document's four string fields so it can be stored in Firestore, read from JSON by
 * Moshi and passed between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order: name, url, s3Path, type.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.PropertyName
import com.squareup.moshi.Json

/**
 * A document attached to a recipe: a link (url) or an uploaded file (s3Path). type is a
 * RecipeDocumentType value.
 */
data class Document(
    @get:PropertyName("name") @set:PropertyName("name") @Json(name = "name") var name: String = "",
    @get:PropertyName("url") @set:PropertyName("url") @Json(name = "url") var url: String = "",
    @get:PropertyName("s3_path") @set:PropertyName("s3_path") @Json(name = "s3_path") var s3Path: String = "",
    @get:PropertyName("type") @set:PropertyName("type") @Json(name = "type") var type: String = ""
) : Parcelable {

    /**
     * Each field is written as a string; adding a field means writing it here and reading it at
     * the same position in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(url)
        parcel.writeString(s3Path)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Document> {
        override fun createFromParcel(parcel: Parcel): Document {
            // A null string read from the parcel becomes empty, matching the constructor's
            // non-null defaults.
            return Document(
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: ""
            )
        }

        override fun newArray(size: Int): Array<Document?> {
            return arrayOfNulls(size)
        }
    }
}
