/*
 * Holds one check-in photo slot, finds where its image file lives and passes it between Android
 * components as a Parcelable. The constructor arguments imageUri, tag and isMandatory are stored
 * as identifier, bottomText and the inverted isOptional. The loading flag is not written to the
 * parcel, so it starts as false on the receiving side.
 */
package com.seltafen.fitness.modules.checkin.models

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.fitness.support.glide.LocalStorageFile
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.repository.components.CheckInImageType
import com.seltafen.repository.data.PhotoData
import java.io.Serializable

/**
 * One check-in photo slot: its type, the check-in date, the stored photo (null when not taken),
 * its aspect, the identifier of its file, the caption under it and whether it is required.
 */
class PhotoModel(
    val imageType: CheckInImageType,
    val date: String?,
    val photoData: PhotoData?,
    val aspectRatio: Float,
    imageUri: String,
    tag: String? = null,
    isMandatory: Boolean = false
) : Parcelable, Serializable {
    val identifier: String = imageUri
    val bottomText: String? = tag
    val isOptional: Boolean = !isMandatory

    private var loading = false
    val isLoading: Boolean get() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * The local copy of the photo, else its storage reference.
     */
    fun bestPath(): LocalStorageFile {
        // The name is "<type key>_<id>", using the stored photo's identifier before the slot's
        // own. For example, a front slot whose photo id is "a1" gives "<front key>_a1". The local
        // path and the storage reference both use this same name.
        val fileName = "${imageType.key}_${photoData?.identifier ?: identifier}"
        return LocalStorageFile(
            FileUtils.getLocalFilePath(fileName),
            ImageReferenceUtils.getDownloadStorageRef(UploadFileSource.CHECK_IN, fileName, false)
        )
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imageType.name)
        parcel.writeString(date)
        parcel.writeParcelable(photoData, flags)
        parcel.writeFloat(aspectRatio)
        parcel.writeString(identifier)
        parcel.writeString(bottomText)
        // Writes 0 for an optional slot and 1 for a mandatory one. The reader treats any non-zero
        // value as isMandatory = true, which restores isOptional.
        parcel.writeInt(if (isOptional) 0 else 1)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PhotoModel> {
        /**
         * Fields are read in write order. A null identifier becomes an empty string, and an
         * unknown image type name makes valueOf throw.
         */
        override fun createFromParcel(parcel: Parcel): PhotoModel = PhotoModel(
            CheckInImageType.valueOf(parcel.readString()!!),
            parcel.readString(),
            parcel.readParcelable(PhotoData::class.java.classLoader),
            parcel.readFloat(),
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<PhotoModel?> = arrayOfNulls(size)
    }
}
