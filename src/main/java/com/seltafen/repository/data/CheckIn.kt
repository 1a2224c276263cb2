/*
 * Defines the check-in models, which map to Firestore and can also be passed between Android
 * components as Parcelables. CheckIn holds a Photo, and a Photo holds up to three PhotoData. Each
 * class writes its fields in a fixed order, and its CREATOR reads them back in that same order, so
 * the two sides must change together. Only CheckIn carries a document id, which comes from Model
 * and travels last in the parcel.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * A check-in of the user's checkins collection: its date (yyyyMMdd), plan, photos, measurement
 * values by key and questionnaire answers by question id. tag "00000000" marks the first
 * check-in.
 */
data class CheckIn(
    @get:PropertyName("date") @set:PropertyName("date") var date: String? = null,
    @get:PropertyName("plan_id") @set:PropertyName("plan_id") var plan_id: String? = null,
    @get:PropertyName("tag") @set:PropertyName("tag") var tag: String? = null,
    @get:PropertyName("photos") @set:PropertyName("photos") var photos: Photo? = null,
    @get:PropertyName("measurements") @set:PropertyName("measurements") var measurements: HashMap<String, Double>? = null,
    @get:PropertyName("answers") @set:PropertyName("answers") var answers: Map<String, List<String>>? = null
) : Model(), Parcelable {

    /**
     * The id of the document this check-in was read from. It is excluded, so it is not written as
     * a field.
     */
    val documentId: String?
        @Exclude get() = docId

    /**
     * Written as date, plan, tag, photos, measurements, answers, then the document id.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(plan_id)
        parcel.writeString(tag)
        // writeParcelable writes the class name followed by the contents and accepts null. Reading
        // it back needs a class loader that can find Photo.
        parcel.writeParcelable(photos, flags)
        // writeValue handles null maps. readValue returns them as HashMap, and the lists inside
        // come back as ArrayList.
        parcel.writeValue(measurements)
        parcel.writeValue(answers)
        // Written last because createFromParcel reads it after building the object and then sets
        // it in apply.
        parcel.writeString(docId)
    }

    override fun describeContents(): Int {
        // No file descriptors are written.
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CheckIn> {
        /**
         * The casts from readValue to generic map types cannot be checked at runtime.
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): CheckIn {
            val loader = CheckIn::class.java.classLoader
            // The arguments are read in constructor order, which matches the write order above.
            return CheckIn(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readParcelable(Photo::class.java.classLoader),
                parcel.readValue(loader) as HashMap<String, Double>?,
                parcel.readValue(loader) as Map<String, List<String>>?
            ).apply { docId = parcel.readString() }
        }

        override fun newArray(size: Int): Array<CheckIn?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * The photos of a check-in, with their aspect ratio and the identifier their files are named
 * after.
 */
data class Photo(
    @get:PropertyName("aspect") @set:PropertyName("aspect") var aspect: Float? = null,
    @get:PropertyName("identifier") @set:PropertyName("identifier") var identifier: String? = null,
    @get:PropertyName("back") @set:PropertyName("back") var back: PhotoData? = null,
    @get:PropertyName("front") @set:PropertyName("front") var front: PhotoData? = null,
    @get:PropertyName("side") @set:PropertyName("side") var side: PhotoData? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue is used so a null aspect survives; writeFloat cannot carry null.
        parcel.writeValue(aspect)
        parcel.writeString(identifier)
        // The order is back, front, side, and createFromParcel must read the photos in this same
        // order.
        parcel.writeParcelable(back, flags)
        parcel.writeParcelable(front, flags)
        parcel.writeParcelable(side, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Photo> {
        override fun createFromParcel(parcel: Parcel): Photo {
            // One loader serves both the boxed Float and the three PhotoData values.
            val loader = PhotoData::class.java.classLoader
            return Photo(
                parcel.readValue(loader) as Float?,
                parcel.readString(),
                parcel.readParcelable(loader),
                parcel.readParcelable(loader),
                parcel.readParcelable(loader)
            )
        }

        override fun newArray(size: Int): Array<Photo?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * One check-in photo: whether it was taken, its encoded image and the identifier of its file.
 */
data class PhotoData(
    @get:PropertyName("completed") @set:PropertyName("completed") var completed: Boolean? = null,
    @get:PropertyName("image_data") @set:PropertyName("image_data") var imageData: String? = null,
    @get:PropertyName("identifier") @set:PropertyName("identifier") var identifier: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue keeps a null completed flag as null instead of turning it into false.
        parcel.writeValue(completed)
        parcel.writeString(imageData)
        parcel.writeString(identifier)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhotoData> {
        override fun createFromParcel(parcel: Parcel): PhotoData {
            // Reads completed, imageData and identifier in the order writeToParcel wrote them.
            return PhotoData(
                parcel.readValue(PhotoData::class.java.classLoader) as Boolean?,
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PhotoData?> {
            return arrayOfNulls(size)
        }
    }
}
