/*
 * Holds one media item as read from Firestore and from JSON via Moshi, and carries it between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * fields in the same order. The nullable numbers and the secure flag are written as a presence int
 * followed by the value. resolveUrl and resolveUrlWorkout give the caller a URL to load. Only when
 * secure is true and type is "video" do they add the signed-in user's Firebase ID token as an
 * fbtoken query parameter, and then the callback runs later from the token task's listener.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.PropertyName
import com.squareup.moshi.Json

/**
 * Each property maps to the Firestore field of the same name through both getter and setter.
 * Because every parameter has a default, a no-argument constructor exists, which the Parcel
 * constructor below calls through this().
 */
data class Media(
    @get:PropertyName("type")
    @set:PropertyName("type")
    @field:Json(name = "type")
    var type: String? = null,
    @get:PropertyName("thumbnailUrl")
    @set:PropertyName("thumbnailUrl")
    var thumbnailUrl: String? = null,
    @get:PropertyName("url")
    @set:PropertyName("url")
    @field:Json(name = "url")
    var url: String? = null,
    @get:PropertyName("videoHeight")
    @set:PropertyName("videoHeight")
    var videoHeight: Int? = null,
    @get:PropertyName("videoWidth")
    @set:PropertyName("videoWidth")
    var videoWidth: Int? = null,
    @get:PropertyName("status")
    @set:PropertyName("status")
    var status: String? = null,
    @get:PropertyName("secure")
    @set:PropertyName("secure")
    var secure: Boolean? = null,
    @get:PropertyName("availableResolutions")
    @set:PropertyName("availableResolutions")
    var availableResolutions: String? = null,
    @get:PropertyName("videoId")
    @set:PropertyName("videoId")
    var videoId: String? = null
) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Media> = object : Parcelable.Creator<Media> {

            override fun createFromParcel(`in`: Parcel): Media {
                return Media(`in`)
            }

            override fun newArray(size: Int): Array<Media?> {
                return arrayOfNulls<Media>(size)
            }

        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. For the nullable Ints, a
     * first int of 0 means null; otherwise the next int is the value. For example, a videoHeight
     * of 720 travels as 1, 720, while a null travels as a single 0.
     */
    protected constructor(`in`: Parcel) : this() {
        this.type = `in`.readString()
        this.thumbnailUrl = `in`.readString()
        this.url = `in`.readString()
        this.videoHeight = if (`in`.readInt() == 0) null else `in`.readInt()
        this.videoWidth = if (`in`.readInt() == 0) null else `in`.readInt()
        this.status = `in`.readString()
        // A true secure flag round-trips as 1, 1, a false one as 1, 0, and a null one as a lone 0.
        this.secure = if (`in`.readInt() == 0) null else `in`.readInt() != 0
        this.availableResolutions = `in`.readString()
        this.videoId = `in`.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.type)
        dest.writeString(this.thumbnailUrl)
        dest.writeString(this.url)
        if (this.videoHeight == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.videoHeight!!)
        }
        if (this.videoWidth == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(this.videoWidth!!)
        }
        dest.writeString(this.status)
        // The inner writeInt(1) runs while the outer call's argument is being evaluated. So the
        // presence flag lands in the parcel before the 0/1 value, which matches the read order in
        // the constructor.
        dest.writeInt(if (this.secure == null) 0 else {
            dest.writeInt(1)
            if (this.secure!!) 1 else 0
        })
        dest.writeString(this.availableResolutions)
        dest.writeString(this.videoId)
    }

    fun resolveUrl(block: (url: String?) -> Unit) {
        // A null secure counts as not secure, and only the exact type string "video" qualifies.
        val isVideoSecure = this.secure == true && this.type == "video"
        if (isVideoSecure) {
            val currentUser = FirebaseAuth.getInstance().currentUser
            // Passing false does not force a token refresh. The result arrives asynchronously, so
            // block runs after this method has returned.
            currentUser?.getIdToken(false)
                ?.addOnSuccessListener { result ->
                    if (result.token.isNullOrEmpty()) {
                        // An empty or null token falls back to the plain url instead of appending
                        // an empty parameter.
                        block.invoke(this.url)
                    } else {
                        // For example, url "v.mp4" and token "abc" give "v.mp4?fbtoken=abc".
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

    /**
     * Resolves the URL in the same way as resolveUrl but also hands this Media to the callback. A
     * caller resolving several items can then match each asynchronous result to its own item.
     */
    fun resolveUrlWorkout(block: (media: Media, url: String?) -> Unit) {
        val isVideoSecure = this.secure == true && this.type == "video"
        if (isVideoSecure) {
            val currentUser = FirebaseAuth.getInstance().currentUser
            currentUser?.getIdToken(false)
                ?.addOnSuccessListener { result ->
                    if (result.token.isNullOrEmpty()) {
                        block.invoke(this, this.url)
                    } else {
                        block.invoke(this, this.url + "?fbtoken=" + result.token)

                    }


                }
                ?.addOnFailureListener {

                    //Fail-safe
                    block.invoke(this, this.url)

                }
        } else {
            //Not a secure video
            block.invoke(this, this.url)
        }


    }
}
