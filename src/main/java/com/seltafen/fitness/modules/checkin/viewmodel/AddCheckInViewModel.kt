/*
 * Backs the add-check-in screen: it builds measurement input cells on a background coroutine and
 * publishes them, builds three photo cells, and validates the user's input before handing maps to
 * the two upload use cases. addCheckIn reads values back out of the cells stored in
 * addMeasurementCellList, so that list must be filled before a check-in is submitted. Validation
 * errors and upload failures from both use cases all arrive through addCheckInLiveData.
 * isValidatedLiveData only signals that the uploads were dispatched. For photo and measurement
 * rules, the user's checkin_config override is preferred over the trainer's checkInConfig.
 */
package com.seltafen.fitness.modules.checkin.viewmodel

import android.app.Application
import android.text.InputType
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.modules.checkin.delegate.CheckInPhotoCell
import com.seltafen.fitness.modules.checkin.delegate.MeasurementHeaderCell
import com.seltafen.fitness.modules.checkin.models.ComparisonHeaderModel
import com.seltafen.fitness.modules.checkin.models.PhotoModel
import com.seltafen.fitness.modules.checkin.useCase.UploadCheckInUseCase
import com.seltafen.fitness.modules.checkin.useCase.UploadMeasurementsUseCase
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.modules.checkin.utils.MeasurementUnitUtils
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericCells.UserInputSeparatorCell
import com.seltafen.repository.components.CheckInImageType
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PhotoData
import com.seltafen.repository.toberemoved.TAGS
import com.seltafen.repository.util.UnitUtils
import java.util.EnumMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

public class AddCheckInViewModel(
    public val appli: Application,
    private val uploadCheckInUseCase: UploadCheckInUseCase,
    private val uploadMeasurementsUseCase: UploadMeasurementsUseCase
) : BaseQuestionViewModel(appli) {

    /**
     * Filled on a Default-dispatcher coroutine and posted as-is; addCheckIn walks this same list,
     * so entered values must live on these cell objects to be submitted.
     */
    private val addMeasurementCellList: MutableList<Cell> = mutableListOf()
    private val _measurementLiveData: MutableLiveData<List<Cell>> = MutableLiveData()
    public val measurementLiveData: LiveData<List<Cell>> = _measurementLiveData
    /**
     * Merges local validation errors with failures reported by both upload use cases.
     */
    private val _addCheckInLiveData = MediatorLiveData<Resource<Unit>>()
    public val addCheckInLiveData: LiveData<Resource<Unit>> get() = _addCheckInLiveData

    private val validateCheckInLiveData: MediatorLiveData<Resource<Unit>> = MediatorLiveData()
    public fun validateCheckInLiveData(): LiveData<Resource<Unit>> {
        return validateCheckInLiveData
    }

    public fun isValidated(): MutableLiveData<Boolean?> {
        return isValidatedLiveData
    }

    /**
     * Set to true by addCheckIn once both uploads are started, not when they succeed.
     */
    private val isValidatedLiveData: MutableLiveData<Boolean?> = MutableLiveData()

    /**
     * The cell list is built asynchronously, so updateSortedMap runs on this thread while the
     * coroutine may already be reading measurements.
     */
    init {
        createMeasurementCellList()
        if (UserRepository.isInitialized())
            UserRepository.currentUser?.let { MeasurementUnitUtils.updateSortedMap(it.user) }

        // Only failed results produce an error here; a successful result leaves the current value
        // untouched.
        _addCheckInLiveData.addSource(uploadCheckInUseCase.resultLiveData) {
            if (it.isSuccessful.not()) {
                _addCheckInLiveData.value =
                    Resource(Exception(app.getString(R.string.error_uploading_check_in)))
            }
        }
        _addCheckInLiveData.addSource(uploadMeasurementsUseCase.resultLiveData) {
            if (it.isSuccessful.not()) {
                _addCheckInLiveData.value =
                    Resource(Exception(app.getString(R.string.error_uploading_check_in)))
            }
        }
    }

    private fun createMeasurementCellList() {
        viewModelScope.launch(Dispatchers.Default) {
            addMeasurementCellList.add(
                MeasurementHeaderCell(
                    ComparisonHeaderModel(
                        app.getString(R.string.measurementsTitle),
                        app.getString(R.string.empty_text), app.getString(R.string.empty_text)
                    )
                )
            )
            // Each entry yields an input cell followed by a separator cell.
            val measurementsMap = MeasurementUnitUtils.getMeasurementsUnion(true)
            // A null tag wrap leaves every cell label null.
            val tagsWrap = TagsRepository.getTagWrap(TAGS.MEASUREMENTS.value)
            // Unit strings are lowercased with Locale.ENGLISH, so device-locale casing rules
            // cannot alter the unit lookup.
            measurementsMap.forEachIndexed { index, entry ->
                addMeasurementCellList.add(
                    UserInputCell(
                        tagsWrap?.valueOf(measurementsMap[index].key),
                        app.getString(R.string.empty_text),
                        app.getString(R.string.empty_text),
                        UnitUtils.getUnitTypeFromUnitString(
                            measurementsMap[index].unit?.lowercase(
                                Locale.ENGLISH
                            )
                        ).unit,
                        UnitUtils.getUnitTypeFromUnitString(
                            measurementsMap[index].unit?.lowercase(
                                Locale.ENGLISH
                            )
                        ),
                        measurementsMap[index].key ?: "",
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        optional = measurementsMap[index].optional,
                        showSeparator = TrainerRepository.trainer?.trainer?.features?.bodyFatDisabled?.not()
                            ?: true
                    )
                )
                // Only the last entry gets the flagged separator: with three measurements, index 2
                // adds UserInputSeparatorCell(true), while indices 0 and 1 add the default one.
                if (index == measurementsMap.size - 1) addMeasurementCellList.add(UserInputSeparatorCell(true))
                else addMeasurementCellList.add(UserInputSeparatorCell())
            }
            // postValue is needed because this runs off the main thread.
            _measurementLiveData.postValue(addMeasurementCellList)
        }

    }


    /**
     * Always returns exactly three cells in front, side, back order, whether or not a path exists
     * for that view; a missing path leaves that cell's photo null.
     */
    public fun generateList(
        imageHashMap: EnumMap<ProgressImageType, String?>,
        identifier: String
    ): MutableList<CheckInPhotoCell> {
        val checkInPhotoCells: MutableList<CheckInPhotoCell> = mutableListOf()
        // The stored path string is encoded and wrapped with a true flag.
        val frontPhoto = imageHashMap[ProgressImageType.FRONT]?.run {

            val photoData = PhotoData.CREATOR

            PhotoData(
                true,
                ImageCompressionUtil.encode(this)
            )
        }

        val sidePhoto = imageHashMap[ProgressImageType.SIDE]?.run {
            PhotoData.CREATOR.let {
                PhotoData(
                    true,
                    ImageCompressionUtil.encode(this)
                )
            }

        }

        val backPhoto = imageHashMap[ProgressImageType.BACK]?.run {
            PhotoData.CREATOR.let {
                PhotoData(
                    true,
                    ImageCompressionUtil.encode(this)
                )
            }

        }

        // The user's override photo config wins; with neither present, each cell's isMandatory
        // falls back to true.
        val photosConfig = UserRepository.currentUser?.user?.overrides?.checkin_config?.photos
            ?: TrainerRepository.trainer?.trainer?.checkInConfig?.photos

        checkInPhotoCells.add(
            CheckInPhotoCell(
                PhotoModel.CREATOR.let {
                    // 10 / 15f is a float division because 15f is a Float, giving about 0.667
                    // rather than the integer 0.
                    PhotoModel(
                        CheckInImageType.FRONT,
                        DateHelper.getCurrentDate("yyyyMMdd"),
                        frontPhoto,
                        10 / 15f,
                        imageUri = identifier,
                        tag = CheckInImageType.FRONT.displayText,
                        isMandatory =   photosConfig?.front ?: true
                    )
                },
                0
            )
        )

        checkInPhotoCells.add(
            CheckInPhotoCell(
                PhotoModel.CREATOR.let {
                    PhotoModel(
                        CheckInImageType.SIDE,
                        DateHelper.getCurrentDate("yyyyMMdd"),
                        sidePhoto,
                        10 / 15f,
                        imageUri = identifier,
                        tag = CheckInImageType.SIDE.displayText,
                        isMandatory =   photosConfig?.side ?: true
                    )
                },
                0
            )
        )

        checkInPhotoCells.add(
            CheckInPhotoCell(
                PhotoModel.CREATOR.let {
                    PhotoModel(
                        CheckInImageType.BACK,
                        DateHelper.getCurrentDate("yyyyMMdd"),
                        backPhoto,
                        10 / 15f,
                        imageUri = identifier,
                        tag = CheckInImageType.BACK.displayText,
                        isMandatory = photosConfig?.back ?: true
                    )
                },
                0
            )
        )

        return checkInPhotoCells
    }


    /**
     * Reports every rejection as a Resource holding an Exception on addCheckInLiveData and returns
     * early; only a fully accepted check-in reaches the upload calls.
     */
    public fun addCheckIn(
        targetTag: String,
        imageHashMap: EnumMap<ProgressImageType, String>,
        identifier: String
    ) {
        val measurementValueMap: HashMap<String, Double> = hashMapOf()

        addMeasurementCellList.forEach { cell ->
            if (cell is UserInputCell) {
                // Blank or non-numeric text such as "abc" is skipped without any error.
                if (cell.value.isNullOrEmpty().not() && cell.value?.toDoubleOrNull() != null) {
                    val measurementKey = cell.firestoreKey
                    // Cells without a unit type store the raw number; otherwise UnitUtils converts
                    // it using that unit type.
                    val measurementValue =  if(cell.unitType == null) {
                        cell.value!!.toDouble()
                    } else UnitUtils.getConvertedValue(
                        cell.value!!.toDouble(),
                        cell.unitType!!
                    )
                    // Cells that share a firestoreKey overwrite each other, so the later one wins.
                    measurementValueMap[measurementKey] = measurementValue
                }
            }
        }
        // Rejected only when both are empty; one photo with no measurements is accepted.
        if (measurementValueMap.isEmpty() && imageHashMap.isEmpty()) {
            _addCheckInLiveData.postValue(
                Resource(
                    Exception(app.getString(R.string.toast_enter_atleast_one_value))
                )
            )
            return
        }

        if (areMandatoryQuestionsAnswered().not()) {
            _addCheckInLiveData.postValue(
                Resource(
                    Exception(app.getString(R.string.question_mandatory))
                )
            )
            return
        }
        // If neither config exists, run is skipped and the trailing elvis posts the upload error;
        // run's block ends in a Unit-returning call, so the elvis never fires for a non-null
        // config.
        val checkinConfig = UserRepository.currentUser?.user?.overrides?.checkin_config
            ?: TrainerRepository.trainer?.trainer?.checkInConfig
        checkinConfig?.run {

            // The checks run in back, front, side order, and only the first failing one is
            // reported. Each return leaves addCheckIn itself because run is inline.
            if (this.photos?.back == false && imageHashMap[ProgressImageType.BACK] == null) {
                _addCheckInLiveData.postValue(
                    Resource(
                        Exception(app.getString(R.string.toast_back_image_is_mandatory))
                    )
                )
                return
            }


            if (this.photos?.front == false && imageHashMap[ProgressImageType.FRONT] == null) {
                _addCheckInLiveData.postValue(
                    Resource(
                        Exception(app.getString(R.string.toast_front_image_is_mandatory))
                    )
                )
                return
            }

            if (this.photos?.side == false && imageHashMap[ProgressImageType.SIDE] == null) {
                _addCheckInLiveData.postValue(
                    Resource(
                        Exception(app.getString(R.string.toast_side_image_is_mandatory))
                    )
                )
                return
            }

            // Again prefers the user's override measurements over those of the chosen config.
            val measurements = UserRepository.currentUser?.user?.overrides?.checkin_config?.measurements ?: this.measurements
            measurements?.let {
                it.keys.forEach { k ->
                    if (measurements[k]?.optional == false && (measurementValueMap[k] ?: 0.0) <= 0.0) {
                        _addCheckInLiveData.postValue(
                            Resource(
                                Exception(measurements[k]?.value.toString() + " ${app.getString((R.string.field_mandatory))}")
                            )
                        )
                        return
                    }
                }
            }


            // checkInQuestions is inherited state of the base view model.
            val map = CheckInUtils.createCheckInMap(
                targetTag,
                imageHashMap,
                identifier,
                measurementValueMap,
                this@AddCheckInViewModel.checkInQuestions
            )

            uploadCheckInUseCase.execute(map)

            // Measurements are also sent separately only for users with an active plan, keyed by
            // today's date in yyyyMMdd form; this map may be empty when only photos were given.
            if (UserRepository.currentUser?.hasActivePlan() == true) {
                val dateHashMap = hashMapOf<String, HashMap<String, Double>>()
                dateHashMap[DateHelper.getCurrentDate("yyyyMMdd")] =
                    measurementValueMap
                uploadMeasurementsUseCase.execute(dateHashMap)
            }
            // Posted straight after dispatch; upload failures arrive later through the sources
            // added in init.
            isValidatedLiveData.postValue(true)
        } ?: _addCheckInLiveData.postValue(
            Resource(
                Exception(
                    app.getString(R.string.error_uploading_check_in)

                )
            )
        )
    }

    /**
     * Only the exact, case-sensitive strings "Male" and "Female" are accepted; anything else falls
     * back to the trainer's default, then to an empty string.
     */
    public fun getGender(): String {
        val gender = UserRepository.currentUser?.user?.profile?.gender ?: ""
        if (gender == "Male" || gender == "Female")
            return gender
        return TrainerRepository.trainer?.trainer?.features?.defaultGender ?: ""
    }

    public fun showImagesInGallery(pathsOfImages: Array<String>) {
        // Runs on viewModelScope, so the call is cancelled when the view model is cleared.
        viewModelScope.launch {
            ViewUtils.showImagesInGallery(app, pathsOfImages)
        }
    }


}
