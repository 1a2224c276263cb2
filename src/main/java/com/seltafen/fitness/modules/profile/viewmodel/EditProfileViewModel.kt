/*
 * Builds the editable profile form as a list of cells from the current user record, and writes the
 * edited values back as a profile update. getEditProfileDetails subscribes to
 * UserRepository.current, and each successful emission rebuilds the cells through
 * generateProfileList. The user-facing values are converted from stored units and formats: weight
 * and height by unit system, dates to a display pattern, and gender to localized labels.
 * onSaveClick reverses these conversions and passes the resulting map to uploadProfileUseCase,
 * whose results are exposed through updateLiveData. A profile picture registered with
 * setProfilePic is saved separately, once updateImageProgress reports that its upload finished.
 */
package com.seltafen.fitness.modules.profile.viewmodel

import android.app.Application
import android.text.InputType

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.modules.profile.cell.HeightSpinnerCell
import com.seltafen.fitness.modules.profile.cell.ProfilePicCell
import com.seltafen.fitness.modules.profile.enums.UnitSystemEnum
import com.seltafen.fitness.modules.profile.useCases.UploadProfileUseCase
import com.seltafen.fitness.modules.profile.utils.UserProfileDataSource
import com.seltafen.fitness.modules.profile.utils.UserProfileTagKeys
import com.seltafen.fitness.support.common.FileUploadData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.common.UploadState
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.extension.toMetricUnit
import com.seltafen.fitness.ui.extension.toRequiredUnit
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericCells.UserInputCellSpinner
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.components.heightNotation
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.components.localUnitSystem
import com.seltafen.repository.components.serverUnit
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.core.CheckInRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.toberemoved.TAGS
import com.seltafen.repository.util.UnitMeasure
import com.seltafen.repository.util.UnitUtils

import java.math.RoundingMode
import java.util.Locale

import kotlin.math.roundToInt

/**
 * uploadProfileUseCase both performs the profile write and supplies the result stream that
 * updateDataLiveData listens to.
 */
class EditProfileViewModel(private val uploadProfileUseCase: UploadProfileUseCase, val app: Application) : BaseScopeViewModel(app) {

    //cell list to show in recyclerview
    private val cellList by lazy { mutableListOf<Cell>() }
    /**
     * Emits a failure state or a Success holding the cell list; it is fed only through the source
     * added in getEditProfileDetails.
     */
    val profileListLiveData: LiveData<DataState<List<Cell>>> by lazy { _profileListLiveData }
    private val _profileListLiveData by lazy { MediatorLiveData<DataState<List<Cell>>>() }
    /**
     * Only the PROFILE entry is written and read here; the map is cleared before each new
     * subscription.
     */
    private val profileDataToResponseMap by lazy { mutableMapOf<UserProfileDataSource, Any?>() }
    private val _errorLiveData = MutableLiveData<Boolean>()

    /**
     * Must be called before the matching upload reports progress, because updateImageProgress
     * compares against this file name.
     */
    fun setProfilePic(profilePic: ProfilePic) {
        this.profilePic = profilePic
    }

    val errorLiveData: LiveData<Boolean> = _errorLiveData

    private val loaderLiveData = MutableLiveData<Boolean>()
    /**
     * Each result from the use case turns the loader flag off and emits whether the upload
     * succeeded. As a MediatorLiveData, it observes that source only while updateLiveData has an
     * active observer.
     */
    private val updateDataLiveData = MediatorLiveData<Boolean>().apply {
        addSource(uploadProfileUseCase.resultLiveData) {
            loaderLiveData.value = false
            value = it.isSuccessful()
        }
    }
    val updateLiveData: LiveData<Boolean> = updateDataLiveData

    private var profilePic: ProfilePic? = null

    /**
     * Subscribes only when no state has been emitted yet, so later calls after a success or
     * failure do nothing. Every successful user emission rebuilds the whole list.
     */
    fun getEditProfileDetails() {

        if (null == _profileListLiveData.value)
            UserRepository.current.run {


                profileDataToResponseMap.clear()

                // MediatorLiveData.addSource throws if the same source is already registered with
                // a different observer, so the old registration is removed first to keep repeat
                // calls legal.
                _profileListLiveData.removeSource(this)
                _profileListLiveData.addSource(this) {
                    if (it.isSuccessful()) {
                        profileDataToResponseMap[UserProfileDataSource.PROFILE] = it.data()
                        generateProfileList()
                    } else
                        _profileListLiveData.postValue(it.error()?.toFailureDataState())
                }

            }

    }

    /**
     * Reads the cached UserWrap, which must already be stored under PROFILE. It converts each
     * stored field into its display form and adds the cells in a fixed order: picture, name,
     * gender, birth date, height, weight.
     */
    private fun generateProfileList() {

        cellList.clear()
        val userWrap = profileDataToResponseMap[UserProfileDataSource.PROFILE] as UserWrap

        val tagWrap = TagsRepository.getTagWrap(TAGS.PROFILE.value)

        // When the user has no profile, nothing is posted and the list state stays as it was.
        userWrap.user.profile?.run {

            //dob
            val dob = dob?.let {
                // Stored dates are yyyyMMdd and shown as dd MMM yyyy; onSaveClick converts back. A
                // stored date that cannot be parsed shows an empty field, which is not saved.
                DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", it)
                        ?: ""
            } ?: ""

            //height
            val height = this.height?.let {
                // The stored height is converted to the local height unit and rendered by
                // heightNotation. The imperial branch below parses this rendered string.
                it.toDouble().localUnit("height").heightNotation()
            } ?: ""

            //weight
            val weight = this.weight
                    ?.let {
                        // Weight is stored in metric units, so it is converted only when the
                        // selected system is not metric. In both cases it is formatted to two
                        // decimals with HALF_UP rounding.
                        if (UnitUtils.getSelectedUnitMeasure() == UnitSystemEnum.METRIC.value)
                            it.toDouble().format(2, RoundingMode.HALF_UP)
                        else
                            it.toDouble().toRequiredUnit(UnitUtils.UnitMap.WEIGHT).format(2, RoundingMode.HALF_UP)
                    } ?: ""

            //profile pic
            if (!image.isNullOrEmpty()) {
                // With an image name present, the cell also gets the storage download reference
                // and the stored image data. Otherwise every image argument is null.
                cellList.add(ProfilePicCell(name.toString(), image!!, ImageReferenceUtils.getDownloadStorageRef(UploadFileSource.PROFILE, image!!, false), imageData!!, true, firestoreKey = UserProfileTagKeys.IMAGE.value))
            } else
                cellList.add(ProfilePicCell(name.toString(), null, null, null, true, null))

            //name
            cellList.add(UserInputCell(tagWrap?.valueOf(UserProfileTagKeys.NAME.value) ?: " - ", name, app.resources.getString(R.string.placeholder_name), firestoreKey = UserProfileTagKeys.NAME.value, textInputType = InputType.TYPE_CLASS_TEXT))

            //gender spinner
            cellList.add(UserInputCellSpinner(tagWrap?.valueOf(UserProfileTagKeys.GENDER.value) ?: " - ", generateGenderSpinner(), when (this.gender) {
                "Female" -> app.getString(R.string.genderFemale)
                "Male" -> app.getString(R.string.genderMale)
                else -> app.applicationContext.getString(R.string.genderOther)
            }, UserProfileTagKeys.GENDER.value))

            //dob
            cellList.add(UserInputCell(tagWrap?.valueOf(UserProfileTagKeys.DOB.value) ?: " - ", dob, "DD MM YYYY", firestoreKey = UserProfileTagKeys.DOB.value))

            // Metric users get a numeric text field for height, and both imperial systems get a
            // feet/inches spinner. Any other system value adds no height cell.
            when (localUnitSystem("height")) {
                UnitMeasure.METRIC.value -> {

                    //height unit
                    cellList.add(UserInputCell(tagWrap?.valueOf(UserProfileTagKeys.HEIGHT.value) ?: " - ", "$height", "0", UnitUtils.getUnitSuffix(UnitUtils.UnitMap.HEIGHT), firestoreKey = UserProfileTagKeys.HEIGHT.value, textInputType = InputType.TYPE_CLASS_NUMBER))
                }

                UnitMeasure.IMPERIAL.value, UnitMeasure.IMPERIAL_US.value -> {

                    if (height.isNotBlank()) {
                        // The code expects a feet'inches" string. For example, 5'11" splits into
                        // "5" and "11\"", and after the quote is removed this gives 5 feet and 11
                        // inches.
                        val splittedHeight = height.split("'".toRegex(), 2)
                        cellList.add(HeightSpinnerCell(tagWrap?.valueOf(UserProfileTagKeys.HEIGHT.value) ?: " - ", Integer.parseInt(splittedHeight[0]), Integer.parseInt(splittedHeight[1].replace("\"", "")), UserProfileTagKeys.HEIGHT.value))
                    } else {
                        cellList.add(HeightSpinnerCell(tagWrap?.valueOf(UserProfileTagKeys.HEIGHT.value) ?: " - ", fireStoreKey = UserProfileTagKeys.HEIGHT.value))
                    }

                }
            }

            //weight
            cellList.add(UserInputCell(tagWrap?.valueOf(UserProfileTagKeys.WEIGHT.value) ?: " - ", weight, "0", UnitUtils.getUnitSuffix(UnitUtils.UnitMap.WEIGHT), firestoreKey = UserProfileTagKeys.WEIGHT.value, textInputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL))
            // The posted list is cellList itself, so the next rebuild clears and refills the same
            // instance that observers already received.
            _profileListLiveData.postValue(DataState.Success(this@EditProfileViewModel.cellList))

        }
    }

    /**
     * The labels come in the order female, male, other, matching the mapping in getGenderKey.
     */
    private fun generateGenderSpinner(): List<String> {
        val list = arrayListOf<String>()
        list.add(app.applicationContext.getString(R.string.genderFemale))
        list.add(app.applicationContext.getString(R.string.genderMale))
        list.add(app.applicationContext.getString(R.string.genderOther))
        return list
    }

    /**
     * Turns a localized spinner label back into the stored key "Female", "Male" or "Other". Text
     * that matches no label is returned unchanged.
     */
    private fun getGenderKey(value: String): String {

        var key: String = value

        when (value) {
            app.applicationContext.getString(R.string.genderFemale) -> {
                key = "Female"
            }
            app.applicationContext.getString(R.string.genderMale) -> {
                key = "Male"
            }
            app.applicationContext.getString(R.string.genderOther) -> {
                key = "Other"
            }
        }
        return key
    }

    /**
     * Collects one entry per cell with a usable value, keyed by the cell's Firestore key. It
     * reverses the display conversions, and it reports an error instead of saving when nothing
     * usable was entered.
     */
    fun onSaveClick(items: List<Cell>) {

        val updatedValueMap = HashMap<String, Any>()

        items.forEach {
            if (it is UserInputCell) {

                // Text cells with a null or empty value are left out of the update, so an empty
                // field never clears a stored value.
                val value = it.value ?: return@forEach

                if (value.isNotEmpty()) {
                    if (it.firestoreKey == UserProfileTagKeys.DOB.value) {
                        // Stored with Latin digits whatever the device locale.
                        val formattedDate = runCatching {
                            // For example, "12 Mar 1990" becomes "19900312". Text that cannot be
                            // parsed drops only this field.
                            DateHelper.format("yyyyMMdd", DateHelper.parse("dd MMM yyyy", value), Locale.US)
                        }.getOrNull() ?: return@forEach
                        updatedValueMap[it.firestoreKey] = formattedDate
                    } else
                        updatedValueMap[it.firestoreKey] = if (it.firestoreKey == UserProfileTagKeys.WEIGHT.value) {
                            // The weight is also copied into the latest check-in during this loop.
                            // That happens before the profile upload starts and regardless of its
                            // outcome.
                            if (UnitUtils.getSelectedUnitMeasure() == UnitSystemEnum.METRIC.value) {
                                val weight = getValue(it) as Number
                                updateWeightInCheckInRepoFirestore(weight.toDouble())
                                weight
                            } else {
                                // weight is stored in metric units
                                val weightInBaseUnit = (getValue(it) as Number).toMetricUnit(UnitUtils.UnitMap.WEIGHT)
                                updateWeightInCheckInRepoFirestore(weightInBaseUnit)
                                weightInBaseUnit
                            }
                        } else
                            getValue(it)
                }

            } else if (it is HeightSpinnerCell) {
                // The feet and inches are combined into decimal feet, so 5 ft 6 in gives 66 / 12 =
                // 5.5. serverUnit then converts this value and the result is rounded to an Int.
                updatedValueMap[it.fireStoreKey] = (((it.selectedValue1 * 12) + it.selectedValue2).toDouble() / 12).serverUnit("height").roundToInt()
            } else if (it is UserInputCellSpinner) {
                val value = it.value ?: return@forEach

                // The label is mapped back to a stored key only when the cell's key is literally
                // "gender"; any other spinner saves its displayed text.
                val key: String = if (it.firestoreKey == "gender") getGenderKey(value) else value
                updatedValueMap[it.firestoreKey] = key
            }
        }

        // Reaching this point with an empty map means no cell yielded a value, so the error flag
        // is raised and nothing is uploaded.
        if (updatedValueMap.isEmpty())
            _errorLiveData.value = true
        else
            saveValuesToFirestore(updatedValueMap)

    }

    /**
     * The parse depends on the cell's input type. Decimal numeric fields go through localeDouble
     * with 0.0 as the fallback, plain numeric fields go through toInt, and every other field keeps
     * its raw text.
     */
    private fun getValue(it: UserInputCell): Any {
        return when (it.textInputType) {
            InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER -> (it.value?.localeDouble()) ?: 0.0

            InputType.TYPE_CLASS_NUMBER -> (it.value?.toInt() ?: 0)

            else -> it.value ?: ""
        }
    }


    private fun saveValuesToFirestore(hashMap: HashMap<String, Any>) {

        loaderLiveData.postValue(true)

        val map = HashMap<String, Any>()

        hashMap.entries.forEach {
            // Each key is prefixed so that, for example, "weight" becomes "profile.weight" and
            // targets a field nested under profile.
            map["profile.${it.key}"] = it.value
        }

        uploadProfileUseCase.execute(map)
    }

    /**
     * Overwrites the "weight" measurement of the first check-in in the cached list and sends that
     * check-in to CheckInRepository.update.
     */
    private fun updateWeightInCheckInRepoFirestore(updatedWeightInMetricUnit: Double) {
        val trainerWrap: TrainerWrap? = TrainerRepository.trainer
        // When there is no trainer, app config or flag, the update still happens.
        val updateLastCheckInWeightEnabled = trainerWrap?.trainer?.appConfig?.shouldUpdateLastCheckInWeight
                ?: true
        if (updateLastCheckInWeightEnabled) {

            val checkInWrapList = CheckInRepository.currentCheckInList().value?.data()

            if (!checkInWrapList.isNullOrEmpty()) {
                // Only the first check-in is changed. A null or empty list skips the update
                // entirely.
                val latestCheckInWrap = checkInWrapList.first()

                latestCheckInWrap.measurements.forEach {
                    if (it.key == "weight")
                        it.value = updatedWeightInMetricUnit
                }
                CheckInRepository.update(latestCheckInWrap)
            }

        }
    }

    /**
     * Ignores every event except an UPLOADED state for the registered picture's file name. When
     * that event arrives, it saves the image name together with the compressed data as one profile
     * update.
     */
    fun updateImageProgress(fileUploadData: FileUploadData) {

        profilePic?.let {
            if (fileUploadData.fileName == it.fileName && fileUploadData.uploadState == UploadState.UPLOADED) {

                val updatedValueMap = HashMap<String, Any>()
                updatedValueMap[UserProfileTagKeys.IMAGE.value] = it.fileName
                updatedValueMap[UserProfileTagKeys.IMAGEDATA.value] = it.compressFile
                saveValuesToFirestore(updatedValueMap)
            }
        }

    }

    /**
     * fileName identifies the upload to wait for, and compressFile is stored as the image data
     * field.
     */
    data class ProfilePic(val fileName: String, val compressFile: String)
}
