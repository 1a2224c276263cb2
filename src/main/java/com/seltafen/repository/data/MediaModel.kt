/*
 * Holds one media item as read from Firestore and carries it between Android components as a
 * Parcelable, along with a MIME type and an isThumb flag. Firestore neither reads nor writes
 * isThumb. writeToParcel and the Parcel constructor share one field order, and the nullable secure
 * flag is stored as a presence int followed by a 0/1 value. resolveUrl passes the caller the URL,
 * appending the signed-in user's ID token as fbtoken only for secure videos.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * isThumb is excluded from Firestore mapping but is still parcelled. It therefore survives passing
 * between components but comes back as false after a load from Firestore.
 */
data class MediaModel(
    @get:PropertyName("type")
    @set:PropertyName("type")
    var type: String? = null,
    @get:PropertyName("url")
    @set:PropertyName("url")
    var url: String? = null,
    @get:PropertyName("secure")
    @set:PropertyName("secure")
    var secure: Boolean? = null,

    @get:PropertyName("mimeType")
    @set:PropertyName("mimeType")
    var mimeType: String? = null,

    @get:PropertyName("availableResolutions")
    @set:PropertyName("availableResolutions")
    var availableResolutions: String? = null,

    @get:PropertyName("videoId")
    @set:PropertyName("videoId")
    var videoId: String? = null,


    @get:Exclude
    var isThumb: Boolean = false,

    ) : Parcelable {


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(url)
        // The inner writeInt(1) is evaluated before the outer write, so the presence flag precedes
        // the value.
        dest.writeInt(if (this.secure == null) 0 else {
            dest.writeInt(1)
            if (this.secure!!) 1 else 0
        })
        dest.writeString(mimeType)
        dest.writeString(availableResolutions)
        dest.writeString(videoId)
        // isThumb is non-null, so it is written as a plain 1 or 0 with no presence flag.
        dest.writeInt(if (isThumb) 1 else 0)
    }

    protected constructor(`in`: Parcel) : this() {
        this.type = `in`.readString()
        this.url = `in`.readString()
        // A true secure flag reads back from 1, 1, a false one from 1, 0, and a null one from a
        // lone 0.
        this.secure = if (`in`.readInt() == 0) null else `in`.readInt() != 0
        this.mimeType = `in`.readString()
        this.availableResolutions = `in`.readString()
        this.videoId = `in`.readString()
        this.isThumb = `in`.readInt() != 0
    }



    /**
     * For anything other than a secure video, block runs at once on the calling thread. For a
     * secure video, it runs from the ID-token task's success or failure listener.
     */
    fun resolveUrl(block: (url: String?) -> Unit) {
        val isVideoSecure = this.secure == true && this.type == "video"
        if (isVideoSecure) {
            val currentUser = FirebaseAuth.getInstance().currentUser
            currentUser?.getIdToken(false)
                ?.addOnSuccessListener { result ->
                    if (result.token.isNullOrEmpty()) {
                        block.invoke(this.url)
                    } else {
                        block.invoke(this.url + "?fbtoken=" + result.token)

                    }


                }
                ?.addOnFailureListener {

                    //Fail-safe
                    block.invoke(this.url)

                }
        } else {
            //Not a secure video
            block.invoke(this.url)
        }


    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaModel> {
            override fun createFromParcel(parcel: Parcel): MediaModel {
                return MediaModel(parcel)
            }

            override fun newArray(size: Int): Array<MediaModel?> {
                return arrayOfNulls<MediaModel>(size)
            }
        }
    }
}
