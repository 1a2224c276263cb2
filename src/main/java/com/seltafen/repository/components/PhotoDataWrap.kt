/*
 * Bundles a check-in photo's PhotoData with its image type, identifier, aspect ratio and edit and
 * optional flags, and derives the names used to find its file. bestPath pairs a local file path
 * with a remote storage reference in one LocalStorageFile. Instances pass through Android Parcels:
 * writeToParcel writes the fields one by one, and CREATOR reads them back in the same order.
 */
package com.seltafen.repository.components

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.fitness.support.glide.LocalStorageFile
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.repository.data.PhotoData

class PhotoDataWrap(
    val photoData: PhotoData,
    val type: CheckInImageType,
    val identifier: String,
    val aspect :Float,
    val canEdit: Boolean = false,
    val isOptional: Boolean = true
) : Parcelable {

    /**
     * Joins the type's key and this wrapper's identifier with an underscore, e.g. key k and
     * identifier 42 give k_42.
     */
    fun fileName(): String {
        return type.key + "_" + identifier
    }

    //Get name from id provided in photo data, falling back to fileName() when it is missing
    fun fileNameInternal() : String{
        return if(photoData.identifier.isNullOrEmpty()){
            fileName()
        }else{
            "${type.key}_${photoData.identifier}"
        }
    }

    /**
     * The local path may use PhotoData's own identifier through fileNameInternal, but the remote
     * reference always uses fileName, so the two names can differ.
     */
    fun bestPath(): LocalStorageFile{
        val localPath = FileUtils.getLocalFilePath(fileNameInternal())
        val remotePath = ImageReferenceUtils.getDownloadStorageRef(UploadFileSource.CHECK_IN,fileName(),false)
        return LocalStorageFile(localPath,remotePath)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        photoData.writeToParcel(out, flags)
        out.writeString(type.name)
        out.writeString(identifier)
        out.writeFloat(aspect)
        out.writeInt(if (canEdit) 1 else 0)
        out.writeInt(if (isOptional) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PhotoDataWrap> {
            // Reads must follow writeToParcel's order exactly; the type comes back through valueOf
            // on its enum name, which throws for an unknown name, and each flag is true for any
            // nonzero int.
            override fun createFromParcel(parcel: Parcel): PhotoDataWrap {
                return PhotoDataWrap(
                    PhotoData.CREATOR.createFromParcel(parcel),
                    CheckInImageType.valueOf(parcel.readString()!!),
                    parcel.readString()!!,
                    parcel.readFloat(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<PhotoDataWrap?> {
                return arrayOfNulls(size)
            }
        }
    }


}
