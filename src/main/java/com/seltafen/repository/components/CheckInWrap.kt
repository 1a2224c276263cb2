/*
 * Wraps a stored CheckIn record together with its remote document path, so that it can be shown,
 * edited and written back. On construction it derives two working lists from the check-in: one
 * photo wrap for each front, side or back photo present, and one measurement wrap built from the
 * current user's measurement settings. toDataObject and toHashMap turn those lists back into
 * storage shapes. The class is also Parcelable, so that it can be passed between Android
 * components.
 */
package com.seltafen.repository.components

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.CheckIn
import com.seltafen.repository.data.Photo
import com.seltafen.repository.data.PhotoData
import com.seltafen.repository.toberemoved.TAGS

import java.io.File
import java.util.UUID

import org.json.JSONObject

class CheckInWrap(
    private val _path: String,
    val checkIn: CheckIn,
    val forEdit: Boolean = false
) : Wrap,
    Parcelable {
    override fun getId(): String {
        // A check-in without a documentId yields an empty id instead of null.
        return checkIn.documentId ?: ""
    }

    override fun getRemotePath(): String {
        return _path
    }

    var identifier: String
    var photos: List<PhotoDataWrap>
    var measurements: List<MeasurementWrap>

    /**
     * photos must be built before the identifier check below, because that check reads the
     * finished list.
     */
    init {
        // This random name is kept only when the check-in has no photos; otherwise it is replaced
        // by the check-in's stored photo identifier, or by "" if that is null.
        identifier = UUID.randomUUID().toString() + ".jpg"
        photos = photos()
        measurements = measurements()
        if (photos.isNotEmpty()) {
            identifier = checkIn.photos?.identifier ?: ""
        }
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    /**
     * Builds the list in one of two modes. For viewing, it keeps only the values the check-in
     * recorded. For editing, it returns every measurement the user tracks, so that missing ones
     * can be filled in.
     */
    private fun measurements(): List<MeasurementWrap> {
        val tags = TagsRepository.getTagWrap(TAGS.MEASUREMENTS.value)

        // View mode: an entry is kept only if the measurement tag lookup is non-null and contains
        // its key, and the current user also has a definition for that key. Other entries are
        // dropped silently.
        if (!forEdit) {
            val wraps = mutableListOf<MeasurementWrap>()
            checkIn.measurements?.entries?.map {
                if (tags != null && tags.contains(it.key)) {
                    UserRepository.getCurrentUser()?.user?.measurements?.get(it.key)?.let { measurement ->
                        wraps.add(
                            MeasurementWrap(
                                it.key,
                                it.value,
                                tags,
                                measurement.priority,
                                measurement
                            )
                        )
                    }
                }
            }
            return wraps
        }

        // Edit mode: each user measurement with tracking == true appears, valued from the check-in
        // or 0.0. Example: the user tracks waist and hips, and the check-in holds only waist =
        // 80.0, so the result is waist 80.0 and hips 0.0.
        val items = mutableListOf<MeasurementWrap>()
        val userWrap = UserRepository.getCurrentUser()
        (userWrap?.user?.measurements?.keys ?: hashSetOf()).map {
            userWrap?.user?.measurements?.get(it)?.let { measurement ->
                if (measurement.tracking == true) items.add(
                    MeasurementWrap(
                        it,
                        checkIn.measurements?.get(
                            it
                        ) ?: 0.0,
                        tags,
                        measurement.priority,
                        measurement
                    )
                )
            }
        }

        return items
    }

    /**
     * Adds at most one wrap per slot, always in the order front, side, back. Each wrap takes its
     * own identifier when it has one, otherwise the shared photos identifier. Each present photo
     * requires that one of those identifiers and the photos aspect are non-null, or the !! throws.
     */
    private fun photos(): List<PhotoDataWrap> {
        val items = mutableListOf<PhotoDataWrap>()

        checkIn.photos?.front?.let {
            items.add(
                PhotoDataWrap(
                    it,
                    CheckInImageType.FRONT,
                    (it.identifier ?: checkIn.photos?.identifier)!!,
                    checkIn.photos?.aspect!!
                )
            )
        }

        checkIn.photos?.side?.let {
            items.add(
                PhotoDataWrap(
                    it,
                    CheckInImageType.SIDE,
                    (it.identifier ?: checkIn.photos?.identifier)!!,
                    checkIn.photos?.aspect!!
                )
            )
        }

        checkIn.photos?.back?.let {
            items.add(
                PhotoDataWrap(
                    it,
                    CheckInImageType.BACK,
                    (it.identifier ?: checkIn.photos?.identifier)!!,
                    checkIn.photos?.aspect!!
                )
            )
        }

        return items
    }

    /**
     * Mutates checkIn in place: its photos and measurements are overwritten from the working
     * lists, and the same instance is returned.
     */
    override fun toDataObject(): Any {
        // Only photos that carry imageData count. lastOrNull takes the final match for each slot,
        // so a slot with no image data becomes null in the Photo.
        val front = photos.lastOrNull {
            it.photoData.imageData != null && it.type ==
                    CheckInImageType.FRONT
        }?.let {
            PhotoData(
                it.photoData.completed,
                it.photoData.imageData!!,
                it.photoData.identifier ?: it.identifier
            )
        }

        val side = photos.lastOrNull {
            it.photoData.imageData != null && it.type ==
                    CheckInImageType.SIDE
        }?.let {
            PhotoData(
                it.photoData.completed,
                it.photoData.imageData!!,
                it.photoData.identifier ?: it.identifier
            )
        }

        val back = photos.lastOrNull {
            it.photoData.imageData != null && it.type ==
                    CheckInImageType.BACK
        }?.let {
            PhotoData(
                it.photoData.completed,
                it.photoData.imageData!!,
                it.photoData.identifier ?: it.identifier
            )
        }
        // 2:3 aspect ratio
        checkIn.photos = Photo(0.6666667f, identifier, back, front, side)
        // Measurement wraps that share a key collapse to the last one's value.
        val measurementsMap = hashMapOf<String, Double>()
        measurements.map {
            measurementsMap[it.key] = it.value
        }
        checkIn.measurements = measurementsMap

        return checkIn
    }

    /**
     * Builds the nested map written to storage. It has a "measurements" map keyed by measurement
     * key and a "photos" map holding front, side and back entries.
     */
    override fun toHashMap(): HashMap<String, Any> {
        val photosMap = hashMapOf<String, Any>()
        photos.lastOrNull {
            it.photoData.imageData != null && it.type ==
                    CheckInImageType.FRONT
        }
            ?.let {
                // completed is always sent as true here. image_data is re-encoded from the local
                // file when one exists at the path derived from fileName(); otherwise the image
                // data already held is sent.
                photosMap["front"] = hashMapOf<String, Any>(
                    "completed" to true,
                    "image_data" to (if (File(
                            FileUtils.getLocalFilePath(it.fileName())
                        ).exists()
                    )
                        ImageCompressionUtil.encode(
                            Uri.fromFile(
                                File(
                                    FileUtils.getLocalFilePath(it.fileName())
                                )
                            )
                        )
                    else it.photoData.imageData!!)
                )
            }

        photos.lastOrNull {
            it.photoData.imageData != null && it.type ==
                    CheckInImageType.SIDE
        }
            ?.let {
                photosMap["side"] = hashMapOf<String, Any>(
                    "completed" to true,
                    "image_data" to (if (File(
                            FileUtils.getLocalFilePath(it.fileName())
                        ).exists()
                    )
                        ImageCompressionUtil.encode(
                            Uri.fromFile(
                                File(
                                    FileUtils.getLocalFilePath(it.fileName())
                                )
                            )
                        )
                    else it.photoData.imageData!!)
                )
            }

        photos.lastOrNull {
            it.photoData.imageData != null && it.type ==
                    CheckInImageType.BACK
        }
            ?.let {
                photosMap["back"] = hashMapOf<String, Any>(
                    "completed" to true,
                    "image_data" to (if (File(
                            FileUtils.getLocalFilePath(it.fileName())
                        ).exists()
                    )
                        ImageCompressionUtil.encode(
                            Uri.fromFile(
                                File(
                                    FileUtils.getLocalFilePath(it.fileName())
                                )
                            )
                        )
                    else it.photoData.imageData!!)
                )
            }

        // aspect and identifier are added only when at least one photo entry exists. With no
        // usable photos, "photos" is sent as an empty map.
        if (photosMap.keys.size > 0) {
            photosMap["aspect"] = 0.6666667f
            photosMap["identifier"] = identifier
        }

        val measurementsMap = hashMapOf<String, Any>()
        measurements.map {
            measurementsMap[it.key] = it.value
        }

        return hashMapOf(
            "measurements" to measurementsMap,
            "photos" to photosMap
        )
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is path, check-in, then forEdit as 1 or 0. createFromParcel reads in
     * the same order, so the two must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(_path)
            checkIn.writeToParcel(this, flags)
            writeInt(if (forEdit) 1 else 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CheckInWrap> {
            // Rebuilding through the constructor reruns init. The photo and measurement lists are
            // therefore re-derived from the check-in and the current repositories. When there are
            // no photos, a fresh random identifier is also generated.
            override fun createFromParcel(parcel: Parcel): CheckInWrap {
                return CheckInWrap(
                    parcel.readString()!!,
                    CheckIn.CREATOR.createFromParcel(parcel),
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<CheckInWrap?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The remote path is the user's check-ins subcollection followed by "/" and the check-in's
         * documentId.
         */
        fun make(
            userWrap: UserWrap? = UserRepository.getCurrentUser(),
            checkIn: CheckIn,
            forEdit: Boolean = false
        ): CheckInWrap {
            return CheckInWrap(
                "${userWrap?.subCollection(UserWrap.SubCollections.CHECK_INS)}/${checkIn.documentId}",
                checkIn, forEdit
            )
        }
    }
}
