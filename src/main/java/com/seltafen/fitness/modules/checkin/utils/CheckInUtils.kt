/*
 * Works out check-in timing and builds new check-in data, with all dates as yyyyMMdd strings. Week
 * labels and the header card are derived from the plan's start date, today and the last check-in's
 * tag. The photo helpers compress picked images to local files named "<type key>_<identifier>",
 * the same naming PhotoModel.bestPath uses. createCheckInMap turns photos, measurements and
 * answers into a Firestore field map. The permission checks read the current user from
 * UserRepository.
 */
package com.seltafen.fitness.modules.checkin.utils

import android.content.Context
import android.graphics.Bitmap
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.models.MeasurementModel
import com.seltafen.fitness.modules.checkin.models.PhotoModel
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.repository.components.CheckInImageType
import com.seltafen.repository.components.MeasurementWrap
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.CheckIn
import com.seltafen.repository.data.Photo
import com.seltafen.repository.data.Plan
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.data.QuestionCell
import com.seltafen.repository.data.Trainer
import java.io.File
import java.util.EnumMap

/**
 * Check-ins happen once a week from the plan's start date; a check-in's tag is the yyyyMMdd date it
 * was due, "00000000" for the first one.
 */
object CheckInUtils {

    private const val FIRST_CHECK_IN = "00000000"
    private const val TAG_FORMAT = "yyyyMMdd"
    /**
     * This aspect is given to photo slots that have no stored aspect, and is written into every
     * new check-in that has photos.
     */
    private const val ASPECT = 0.6666667f

    /**
     * Check-ins are allowed only in the Activated and InGrace plan states. With no current user
     * the state is null, so the result is false.
     */
    fun isCheckInAllowed(): Boolean {
        val state = UserRepository.getCurrentUser()?.planState()
        return state == PlanState.Activated || state == PlanState.InGrace
    }

    fun isCheckInEditAllowed(): Boolean = isCheckInAllowed()

    fun getLocalFilePath(fileName: String): String = FileUtils.getLocalFilePath(fileName)

    /**
     * "Week n" of the plan the tag falls in; the first check-in is in week 1. Null when either date
     * is missing or unreadable.
     */
    fun getWeekNumber(startDate: String?, tag: String?): String? {
        if (startDate == null || tag == null) return null
        if (tag == FIRST_CHECK_IN) return "Week 1"
        val days = try {
            DateHelper.getDaysDifference(tag, startDate, TAG_FORMAT)
        } catch (e: Exception) {
            return null
        }
        // Negative day counts count as week 1. For example, 0–6 days after start gives "Week 1", 7
        // gives "Week 2" and 15 gives "Week 3".
        return "Week ${maxOf(days, 0) / 7 + 1}"
    }

    /**
     * Days from startDate to date, both read with format.
     */
    fun getDisplayDaysDifference(date: String?, startDate: String?, format: String): Int =
        try {
            DateHelper.getDaysDifference(date, startDate, format)
        } catch (e: Exception) {
            // Unreadable dates count as 0 days instead of failing.
            0
        }

    /**
     * The card for the check-in due now or next. Null without a plan or a check-in config.
     */
    fun getCheckInCard(
        context: Context,
        plan: Plan?,
        lastCheckIn: CheckIn?,
        checkInConfig: Trainer.CheckInConfig?
    ): CheckInCard? {
        val startDate = plan?.startDate ?: return null
        if (checkInConfig == null) return null
        // With no check-in yet, the card points at the first-check-in tag, marked overdue and
        // tappable, whatever today is.
        if (lastCheckIn == null) {
            return CheckInCard(
                FIRST_CHECK_IN, context.getString(R.string.checkin_first_title), "",
                CheckInState.CURRENT_OVERDUE, true
            )
        }
        val today = DateHelper.getCurrentDate(TAG_FORMAT)
        val daysIn = DateHelper.getDaysDifference(today, startDate, TAG_FORMAT)
        // When the plan has not started, the next entry is the start date itself. A start in 3
        // days gives "due in 3" on a card that can't be tapped.
        if (daysIn < 0) {
            return CheckInCard(
                startDate, context.getString(R.string.checkin_card_title),
                context.getString(R.string.checkin_next_due_in, -daysIn), CheckInState.NEXT_ENTRY_DUE, false
            )
        }
        // The due tag is the start date plus the whole weeks elapsed, so 17 days in gives start +
        // 14 days.
        val dueTag = DateHelper.parseDate(DateHelper.addDays(startDate, daysIn / 7 * 7), TAG_FORMAT)
        // Tags compare as strings, which orders yyyyMMdd dates correctly. A last check-in without
        // a tag counts as "00000000", which sorts before any real date.
        val lastTag = lastCheckIn.tag ?: FIRST_CHECK_IN
        return when {
            // If this week is already done, the card points at next week's tag, is not tappable,
            // and shows the days until it.
            lastTag >= dueTag -> {
                val nextTag = DateHelper.parseDate(DateHelper.addDays(dueTag, 7), TAG_FORMAT)
                CheckInCard(
                    nextTag, context.getString(R.string.checkin_card_title),
                    context.getString(R.string.checkin_next_due_in, DateHelper.getDaysDifference(nextTag, today, TAG_FORMAT)),
                    CheckInState.NEXT_ENTRY_DUE, false
                )
            }
            // A check-in due today is shown as next-entry-due but tappable. A due date in the past
            // falls through to overdue, with the days since it.
            dueTag == today -> CheckInCard(
                dueTag, context.getString(R.string.checkin_card_title),
                context.getString(R.string.checkin_due_today), CheckInState.NEXT_ENTRY_DUE, true
            )
            else -> CheckInCard(
                dueTag, context.getString(R.string.checkin_card_title),
                context.getString(R.string.checkin_overdue_by, DateHelper.getDaysDifference(today, dueTag, TAG_FORMAT)),
                CheckInState.CURRENT_OVERDUE, true
            )
        }
    }

    /**
     * The front, side and back slots of a check-in, in that order; a slot without a photo has null
     * photoData.
     */
    fun getPhotos(date: String?, photos: Photo?): List<PhotoModel> = listOf(
        CheckInImageType.FRONT to photos?.front,
        CheckInImageType.SIDE to photos?.side,
        CheckInImageType.BACK to photos?.back
    ).map { (type, photoData) ->
        PhotoModel(
            type, date, photoData, photos?.aspect ?: ASPECT,
            imageUri = photos?.identifier ?: "", tag = type.displayText
        )
    }

    fun getMeasurements(measurements: HashMap<String, Double>?): List<MeasurementModel> =
        MeasurementUnitUtils.getMeasurablesFromObject(measurements)

    fun getMeasurementsWrap(measurements: HashMap<String, Double>?): List<MeasurementWrap> =
        MeasurementUnitUtils.getMeasurableWrapFromObject(measurements)

    /**
     * Compressed local copies of the taken photos, named "<type>_<identifier>"; uploads add ".jpg".
     */
    fun getCompressedImageMap(
        identifier: String,
        imageHashMap: Map<ProgressImageType, String?>
    ): EnumMap<ProgressImageType, String> {
        val map = EnumMap<ProgressImageType, String>(ProgressImageType::class.java)
        // Paths that are null, empty or missing on disk are dropped, so the map holds only the
        // photos that were compressed.
        imageHashMap.forEach { (type, path) ->
            compress(type, path, identifier)?.let { map[type] = it }
        }
        return map
    }

    /**
     * As getCompressedImageMap, each photo with its own identifier (a "<uuid>.jpg" name).
     */
    fun getCompressedImageMapMultiIdentifier(
        images: EnumMap<ProgressImageType, Pair<String, String>?>
    ): EnumMap<ProgressImageType, Pair<String, String>?> {
        val map = EnumMap<ProgressImageType, Pair<String, String>?>(ProgressImageType::class.java)
        images.forEach { (type, pair) ->
            pair ?: return@forEach
            compress(type, pair.first, pair.second.removeSuffix(".jpg"))?.let { map[type] = Pair(it, pair.second) }
        }
        return map
    }

    private fun compress(type: ProgressImageType, path: String?, identifier: String): String? {
        if (path.isNullOrEmpty() || !File(path).exists()) return null
        // Returns the path of the JPEG written at the local path for this type and identifier.
        // ProgressImageType maps to CheckInImageType by constant name, so valueOf throws if a name
        // has no match.
        return ImageCompressionUtil.compressImage(
            File(path), Bitmap.CompressFormat.JPEG, 1920f, 80,
            FileUtils.getLocalFilePath("${CheckInImageType.valueOf(type.name).key}_$identifier")
        ).file.path
    }

    /**
     * The Firestore fields of a new check-in made today for targetTag; plan_id is added on upload.
     */
    fun createCheckInMap(
        targetTag: String,
        imageHashMap: Map<ProgressImageType, String>,
        identifier: String,
        measurements: HashMap<String, Double>,
        questions: List<QuestionCell>?
    ): HashMap<String, Any?> {
        val photos = hashMapOf<String, Any>()
        // Each photo is stored under its image type key, marked completed, with its file encoded
        // into image_data.
        imageHashMap.forEach { (type, path) ->
            photos[CheckInImageType.valueOf(type.name).key] =
                hashMapOf("completed" to true, "image_data" to ImageCompressionUtil.encode(path))
        }
        // aspect and identifier are added only when at least one photo exists, so a check-in
        // without photos gets an empty photos map.
        if (photos.isNotEmpty()) {
            photos["aspect"] = ASPECT
            photos["identifier"] = identifier
        }
        val answers = hashMapOf<String, List<String>>()
        // Only answered questions are kept, keyed by question id; a later cell with the same id
        // overwrites an earlier one.
        questions?.forEach { cell -> cell.answer?.let { answers[it.qId] = it.answers } }
        // date is today while tag is the check-in it belongs to, so a late check-in keeps its due
        // week's tag.
        return hashMapOf(
            "date" to DateHelper.getCurrentDate(TAG_FORMAT),
            "tag" to targetTag,
            "photos" to photos,
            "measurements" to measurements,
            "answers" to answers
        )
    }
}
