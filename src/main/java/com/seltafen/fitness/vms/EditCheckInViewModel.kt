/*
 * Backs a screen that edits an existing check-in: it keeps three photo cells (front, side, back)
 * in `photos`, merges newly picked and deleted images into them, and sends the edited check-in to
 * the repositories. `setPhotos` must run before `generateList`, `isCompleted` or `update`, since
 * those read and change the same cell objects in place. `update` removes deleted remote images,
 * rebuilds the photo list, pushes measurements, latest weight and question answers, then uploads
 * compressed images. Body-fat inputs are prefilled from the check-in, a map set by the caller, and
 * saved preference strings, in that order.
 */
package com.seltafen.fitness.vms

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope

import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.modules.checkin.utils.MeasurementUnitUtils
import com.seltafen.fitness.modules.checkin.viewmodel.BaseQuestionViewModel
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.ui.checkin.useCases.UploadCheckInImagesUseCase
import com.seltafen.fitness.upload.ImageUploadUtils
import com.seltafen.repository.components.BaseAggregateWrap
import com.seltafen.repository.components.CheckInImageType
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.components.MeasurementAggregateWrap
import com.seltafen.repository.components.PhotoDataWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.CheckInRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PhotoData
import com.seltafen.repository.data.SUBTYPES

import java.io.File
import java.util.EnumMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.core.KoinComponent

/**
 * Depends on `UserRepository` and `TrainerRepository` state being loaded before most methods are
 * called, since it reads their current user and trainer directly.
 */
class EditCheckInViewModel(
    appli: Application,
    val imageUploader: UploadCheckInImagesUseCase,
    private val sharedPreferences: SharedPreferences
) :
    BaseQuestionViewModel(appli), KoinComponent {

    lateinit var userWrap: UserWrap
    /**
     * Holds one cell per photo type after `setPhotos`. `generateList` changes these cells in
     * place, so the list it returns shares objects with this one.
     */
    var photos: MutableList<PhotoDataWrapCell> = mutableListOf()
    /**
     * Receives every value emitted by the repository update started in `update`, and is the
     * LiveData handed back through its switchMap.
     */
    val updateCheckInLiveData: MutableLiveData<Resource<CheckInWrap>> = MutableLiveData()

    /**
     * Gets an `Event(true)` once `deleteCheckInImageOnExit` has gone through all its files.
     */
    val backOnImageDelete = MutableLiveData<Event<Boolean>>()

    init {
        // Refreshes the unit map only when the repository is initialized and has a current user.
        // Otherwise this step is skipped without error.
        if (UserRepository.isInitialized()) {
            UserRepository.currentUser?.let {
                MeasurementUnitUtils.updateSortedMap(it.user)
            }
        }
    }

    /**
     * Order matters here. Deleted remote files are removed first. `generateList` then runs with
     * `toDisplay = false`, so deleted types are left out of `checkInWrap.photos` rather than kept
     * as empty cells.
     */
    fun update(
        checkInWrap: CheckInWrap,
        images: EnumMap<ProgressImageType, Pair<String, String>?>,
        imageDeletedHashMap: EnumMap<CheckInImageType, Pair<String, String>?>
    ): LiveData<Resource<CheckInWrap>> {
        deleteStorageFiles(imageDeletedHashMap)
        val list = generateList(images, checkInWrap.identifier, imageDeletedHashMap, false)
        checkInWrap.photos = list.map {
            it.wrap
        }
        // The aggregate update runs only when the tag differs from this literal. Its returned
        // LiveData is not observed here.
        if (checkInWrap.checkIn.tag != "00000000") {
            updateAggregate(checkInWrap)
        }
        //gives latest weight
        checkInWrap.checkIn.measurements?.get("weight")?.let {
            UserRepository.currentUser?.user?.profile?.weight = it
            UserRepository.currentUser?.let { UserRepository.update(it) }
        }

        val answers = hashMapOf<String, MutableList<String>>()

        // Only question cells with a non-null answer are included, keyed by `qId`. A repeated
        // `qId` overwrites the earlier entry.
        checkInQuestions?.forEach { cell ->
            cell.answer?.let { answer ->
                answers[answer.qId] = answer.answers.toMutableList()
            }
        }

        checkInWrap.checkIn.answers = answers

        // Each compressed image entry is reduced to the first element of its pair, which may be
        // null, before the upload use case gets the map.
        imageUploader.execute(
            checkImageMap(images).mapValuesTo(EnumMap<ProgressImageType, String?>(ProgressImageType::class.java)) {
                it.value?.first
            }
        )
        // Each emission of the repository update is copied into `updateCheckInLiveData`, and that
        // same LiveData is returned, so callers observe one stable object.
        return Transformations.switchMap(CheckInRepository.update(checkInWrap)) {
            updateCheckInLiveData.value = it
            updateCheckInLiveData
        }
    }

    /**
     * Looks at the first cell of the given type. A null `completed` flag or a missing cell both
     * give false.
     */
    fun isCompleted(type: CheckInImageType): Boolean {
        photos.find {
            it.wrap.type == type
        }?.let {
            return it.wrap.photoData.completed ?: false
        }
        return false

    }

    private fun deleteStorageFiles(imageDeletedHashMap: EnumMap<CheckInImageType, Pair<String, String>?>) {
        // Entries with a null pair are skipped. Otherwise only the last path segment of the first
        // string, parsed as a URI, is passed for deletion, falling back to an empty string.
        imageDeletedHashMap.forEach {
            val path = Uri.parse(it.value?.first ?: return@forEach).lastPathSegment ?: ""
            ImageUploadUtils.deleteImage(path)
        }
    }
    fun deleteLocalFile(filePath: String) {
        // Runs in `viewModelScope`, so the delete is cancelled if the view model is cleared first.
        viewModelScope.launch {
            File(filePath).delete()
        }
    }

    private fun checkImageMap(images: EnumMap<ProgressImageType, Pair<String, String>?>)= CheckInUtils.getCompressedImageMapMultiIdentifier(images)

    /**
     * Always rebuilds exactly three cells in the order FRONT, SIDE, BACK, whatever the input
     * holds. A type missing from `photo` gets an empty `PhotoData`, the given identifier, aspect
     * 0.68f, and `true` for the fifth argument.
     */
    fun setPhotos(photo: List<PhotoDataWrap>, identifier: String) {
        var id = identifier
        val user = UserRepository.currentUser
        // User-level overrides take precedence over the trainer's check-in config. If both are
        // absent, every photo type defaults to visible.
        val visibIlityFromServer =
            user?.user?.overrides?.checkin_config?.photos ?: TrainerRepository.trainer?.trainer?.checkInConfig?.photos

        photos.clear()
        photos.add(
            PhotoDataWrapCell(
                PhotoDataWrap(
                    photo.find { it.type == CheckInImageType.FRONT }?.photoData ?: PhotoData(),
                    CheckInImageType.FRONT,
                    photo.find { it.type == CheckInImageType.FRONT }?.identifier ?: id,
                    photo.find { it.type == CheckInImageType.FRONT }?.aspect ?: 0.68f,
                    photo.find { it.type == CheckInImageType.FRONT } == null,
                    visibIlityFromServer?.front ?: true
                )
            )
        )
        photos.add(
            PhotoDataWrapCell(
                PhotoDataWrap(
                    photo.find { it.type == CheckInImageType.SIDE }?.photoData ?: PhotoData(),
                    CheckInImageType.SIDE,
                    photo.find { it.type == CheckInImageType.SIDE }?.identifier ?: id,
                    photo.find { it.type == CheckInImageType.SIDE }?.aspect ?: 0.68f,
                    photo.find { it.type == CheckInImageType.SIDE } == null,
                    visibIlityFromServer?.side ?: true
                )
            )
        )
        photos.add(
            PhotoDataWrapCell(
                PhotoDataWrap(
                    photo.find { it.type == CheckInImageType.BACK }?.photoData ?: PhotoData(),
                    CheckInImageType.BACK,
                    photo.find { it.type == CheckInImageType.BACK }?.identifier ?: id,
                    photo.find { it.type == CheckInImageType.BACK }?.aspect ?: 0.68f,
                    photo.find { it.type == CheckInImageType.BACK } == null,
                    visibIlityFromServer?.back ?: true
                )
            )
        )

    }

    /**
     * For each cell, a deletion entry wins over a new image. With `toDisplay` false the deleted
     * cell is dropped from the result. With it true the cell stays, with its image data cleared. A
     * new image is encoded from the pair's first string, and its second string becomes the
     * identifier. Example: with SIDE deleted and `toDisplay` false, the result holds only the
     * FRONT and BACK cells.
     */
    fun generateList(
        imageHashMap: EnumMap<ProgressImageType, Pair<String, String>?>,
        identifier: String,
        imageDeletedHashMap: EnumMap<CheckInImageType, Pair<String, String>?>?=null,
        toDisplay:Boolean=true
    ): MutableList<PhotoDataWrapCell> {
        val list=mutableListOf<PhotoDataWrapCell>()
        photos.forEach {
                        if (it.wrap.type == CheckInImageType.FRONT) {
                            if (imageDeletedHashMap?.containsKey(CheckInImageType.FRONT)==true){
                                if(!toDisplay)
                                    // Returns from the lambda only, so `list.add` is skipped for
                                    // this cell and the loop moves on to the next one.
                                    return@forEach
                                it.wrap.photoData.completed = false
                                it.wrap.photoData.imageData = null
                            }
                           else
                            imageHashMap[ProgressImageType.FRONT]?.let { pair ->
                                it.wrap.photoData.completed = false
                                it.wrap.photoData.imageData = ImageCompressionUtil.encode(pair.first)
                                it.wrap.photoData.identifier = pair.second
                            }
                        }
                        if(it.wrap.type==CheckInImageType.SIDE){
                            if (imageDeletedHashMap?.containsKey(CheckInImageType.SIDE)==true){
                                if(!toDisplay)
                                    return@forEach
                                it.wrap.photoData.completed = false
                                it.wrap.photoData.imageData = null
                            }
                            else
                            imageHashMap[ProgressImageType.SIDE]?.let { pair ->
                                it.wrap.photoData.completed = false
                                it.wrap.photoData.imageData = ImageCompressionUtil.encode(pair.first)
                                it.wrap.photoData.identifier = pair.second
                            }
                        }
                        if(it.wrap.type==CheckInImageType.BACK){
                            if (imageDeletedHashMap?.containsKey(CheckInImageType.BACK)==true){
                                if(!toDisplay)
                                    return@forEach
                                it.wrap.photoData.completed = false
                                it.wrap.photoData.imageData = null
                            }
                           else
                            imageHashMap[ProgressImageType.BACK]?.let { pair ->
                                it.wrap.photoData.completed = false
                                it.wrap.photoData.imageData = ImageCompressionUtil.encode(pair.first)
                                it.wrap.photoData.identifier = pair.second
                            }
                        }
                        list.add(it)
                    }
        return list
    }

    /**
     * Fills hips, waist and neck from three sources, stopping at the first that has a value:
     * check-in measurements, then `bodyFatMap`, then preference strings that parse as doubles. A
     * key already present blocks the later sources even if its value is null. Example: check-in
     * waist 80, `bodyFatMap` hips 95, saved neck "38" gives waist 80, hips 95, neck 38.0.
     */
    fun getPrefilledDataForBodyFat(checkInWrap: CheckInWrap): HashMap<SUBTYPES, Double?> {
        val hashMap = HashMap<SUBTYPES, Double?>()
        checkInWrap.checkIn.measurements?.forEach { (k, v) ->
            when (k) {
                SUBTYPES.HEIGHT.value -> {
                    hashMap[SUBTYPES.HEIGHT] = v
                }
                SUBTYPES.HIPS.value -> {
                    hashMap[SUBTYPES.HIPS] = v
                }
                SUBTYPES.WAIST.value -> {
                    hashMap[SUBTYPES.WAIST] = v
                }
                SUBTYPES.NECK.value -> {
                    hashMap[SUBTYPES.NECK] = v
                }
            }
        }
        // Height always comes from the profile, overwriting any check-in height, and is null when
        // no profile height exists.
        hashMap[SUBTYPES.HEIGHT] = UserRepository.currentUser?.user?.profile?.height

        if (!hashMap.containsKey(SUBTYPES.HIPS) && bodyFatMap[SUBTYPES.HIPS] != null)
            hashMap[SUBTYPES.HIPS] = bodyFatMap[SUBTYPES.HIPS]

        if (!hashMap.containsKey(SUBTYPES.WAIST) && bodyFatMap[SUBTYPES.WAIST] != null)
            hashMap[SUBTYPES.WAIST] = bodyFatMap[SUBTYPES.WAIST]

        if (!hashMap.containsKey(SUBTYPES.NECK) && bodyFatMap[SUBTYPES.NECK] != null)
            hashMap[SUBTYPES.NECK] = bodyFatMap[SUBTYPES.NECK]

        if (!hashMap.containsKey(SUBTYPES.HIPS))
            // Stored text that does not parse as a number is ignored, leaving the key absent.
            sharedPreferences.getString("hip_value", "")?.toDoubleOrNull()?.let {
                hashMap[SUBTYPES.HIPS] = it
            }

        if (!hashMap.containsKey(SUBTYPES.WAIST))
            sharedPreferences.getString("waist_value", "")?.toDoubleOrNull()?.let {
                hashMap[SUBTYPES.WAIST] = it
            }

        if (!hashMap.containsKey(SUBTYPES.NECK))
            sharedPreferences.getString("neck_value", "")?.toDoubleOrNull()?.let {
                hashMap[SUBTYPES.NECK] = it
            }


        return hashMap
    }

    /**
     * Replaced wholesale by `setBodyFatMeasurementValues`, which stores the caller's map itself
     * rather than a copy.
     */
    private var bodyFatMap = HashMap<SUBTYPES, Double>()

    fun setBodyFatMeasurementValues(value: HashMap<SUBTYPES, Double>) {
        bodyFatMap = value
    }

    /**
     * Sends measurements only when both the date and the measurements are non-null, as a one-entry
     * map keyed by the check-in date.
     */
    private fun updateAggregate(checkInWrap: CheckInWrap): LiveData<Resource<BaseAggregateWrap>> {
        val wraps = HashMap<String, HashMap<String, Any>>()
        checkInWrap.checkIn.date?.let { date ->
            checkInWrap.checkIn.measurements?.let {
                wraps[date] = HashMap(it)
            }
        }
        return AggregateRepository.update(MeasurementAggregateWrap.makeWrap(wraps))

    }

    /**
     * Accepts only the exact strings "Male" or "Female" from the profile. Any other value falls
     * back to the trainer's default gender, then to an empty string.
     */
    fun getGender(): String {
        val gender = UserRepository.currentUser?.user?.profile?.gender ?: ""
        if (gender == "Male" || gender == "Female")
            return gender
        return TrainerRepository.trainer?.trainer?.features?.defaultGender
            ?: ""
    }
    fun showImagesInGallery(pathsOfImages: Array<String>) {
        viewModelScope.launch {
            ViewUtils.showImagesInGallery(app,pathsOfImages)
        }
    }

    /**
     * Uses a new IO scope rather than `viewModelScope`, so the deletes continue after the view
     * model is cleared. `postValue` is needed because the event is set off the main thread. Null
     * entries are skipped.
     */
    fun deleteCheckInImageOnExit(imageHashMap: EnumMap<ProgressImageType, Pair<String, String>?>) {
        CoroutineScope(Dispatchers.IO).launch {
            imageHashMap.values.forEach {
                val file = File(it?.first ?: return@forEach)
                file.delete()
            }
            backOnImageDelete.postValue(Event(true))
        }
    }
}
