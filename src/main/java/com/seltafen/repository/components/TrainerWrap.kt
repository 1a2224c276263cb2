/*
 * Wraps a Trainer record as a Wrap and derives trainer-scoped settings from it. Paths for
 * sub-collections and fixed page documents are built by appending segments to the wrap's remote
 * path. Flag getters read optional Trainer fields and apply a per-flag default when a field is
 * null. Color getters fall back from the trainer's theme to the global ConfigRepository app
 * config. Strings come from appConfigHash, which callers must assign before getString finds
 * anything.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.data.ChatModes
import com.seltafen.repository.data.Trainer
import org.json.JSONObject
import java.util.Locale

class TrainerWrap(private val _id: String, private val _path: String, val trainer: Trainer) : Wrap {

    /**
     * Stays null until it is set from outside; while it is null, getString always returns null.
     */
    var appConfigHash: HashMap<String, Any?>? = null

    enum class SubCollections(val value: String) {
        EXERCISES("exercises"),
        FOODRECIPES("foodRecipes"),
        MEALS("meals"),
        PACKS("packs"),
        BOOKING("bookings"),
        QUESTIONNAIRE("questionnaire"),
        SCHEDULES("schedules"),
        WORKOUTS("workouts"),
        PAGE("page"),
        EXPLORE("explore")
    }

    override fun getId(): String {
        return _id
    }

    override fun getRemotePath(): String {
        return _path
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any?> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return trainer
    }

    /**
     * Joins the remote path and the segment, so a wrap at "t/1" gives "t/1/exercises" for
     * EXERCISES.
     */
    fun subCollection(sc: SubCollections): String {
        return "${getRemotePath()}/${sc.value}"
    }

    fun documentOfCollection(sc: SubCollections, id: String): String {
        return "${subCollection(sc)}/$id"
    }

    /**
     * Builds the layout page document under PAGE, then its templates sub-collection, which is
     * three segments past the remote path.
     */
    fun getHomeTemplatePath(): String {
        return "${documentOfCollection(
            SubCollections.PAGE,
            PageWrap.StaticDocument.LAYOUT.value
        )}/${PageWrap.SubCollections.TEMPLATES.value}"
    }

    /**
     * Tries the locale-specific map, such as "strings_config_fr", before the plain
     * "strings_config" map; each must be a HashMap, or it is treated as absent.
     */
    fun getString(id: String): String? {
        val lang = Locale.getDefault().language
        val map = (appConfigHash?.get("strings_config_$lang") as? HashMap<*, *>)
        val defaultMap = (appConfigHash?.get("strings_config") as? HashMap<*, *>)
        return map?.get(id) as String? ?: defaultMap?.get(id) as String?
    }

    fun termsAndConditionsPath(): String {
        return documentOfCollection(SubCollections.PAGE, PageWrap.StaticDocument.TERMS_CONDITIONS.value)
    }

    fun privacyPolicy(): String {
        return documentOfCollection(SubCollections.PAGE, PageWrap.StaticDocument.PRIVACY_POLICY.value)
    }

    fun settings() : String {
        return documentOfCollection(SubCollections.PAGE, PageWrap.StaticDocument.SETTINGS.value)
    }

    /**
     * True only for a contract that is neither trial nor common (a null contract or flag counts as
     * neither) with a non-empty Android package set.
     */
    fun isWhiteLabeled(): Boolean {
        return trainer.contract?.trial != true && trainer.contract?.common != true && !trainer.app?.androidPackage.isNullOrEmpty()
    }

    fun isTncCheckEnable() : Boolean {
        return trainer.features?.tnc_check == true
    }

    fun isPlanStickyNotificationEnable() : Boolean {
        return trainer.features?.show_plan_sticky_notif == true
    }

    fun isManageSubscriptionEnabled() : Boolean {
        return trainer.features?.manage_sub == true
    }

    /**
     * Defaults to showing the popup when the flag is unset.
     */
    fun showWearableConnectPopup() : Boolean {
        return trainer.features?.wearable_connect_popup?: true
    }

    fun getWearableConnectPopupThreshold() = trainer.workoutConfig?.wearable_connect_threshold?: 1

    fun overrideAppLogo() : Boolean {
        return trainer.appConfig?.logoPlaceholder == true
    }

    fun getHomeTintColor(): String? {
        // Newer color theme takes precedence
        return trainer.colorTheme?.colors?.ppHomeTint ?: ConfigRepository.appConfig?.homeTintColor
    }

    /**
     * Uses the same precedence as getHomeTintColor: the trainer color theme first, then the global
     * app config.
     */
    fun getBgAccent(): String?{
        return trainer.colorTheme?.colors?.bgAccent ?: ConfigRepository.appConfig?.bgAccent
    }

    fun getAffirmAccent(): String?{
        return trainer.colorTheme?.colors?.affirm_accent ?: ConfigRepository.appConfig?.affirmAccent
    }

    fun getPillBtnAccent(): String?{
        // PilBtn Color
        // Newer color theme takes precedence
        return trainer.colorTheme?.colors?.pillBtnAccent ?: ConfigRepository.appConfig?.pillBtnAccent
    }

    fun getBestValueColor(): String?{
        return trainer.colorTheme?.colors?.bestValue ?: ConfigRepository.appConfig?.bestValueColor
    }

    /**
     * hex code, label, border
     * */
    fun getChatAuthorColor(staffId: String): Triple<String, String?, Boolean?>? {
        // An entry for this staff id takes priority over the shared "anystaff" entry; with
        // neither, or with an entry that is not a HashMap, the result is null.
        val obj = (trainer.appConfig?.spclAuthors?.get(staffId)
            ?: trainer.appConfig?.spclAuthors?.get("anystaff"))
        return (obj as? HashMap<*,*>)?.run {
            // Strips and re-adds "#", so "#ff0000" and "ff0000" both become "#ff0000". No color
            // gives an empty code, which callers show as the plain bubble with the label.
            val hex = (this["color"] as? String)?.replace("#", "")
            Triple(hex?.let { "#$it" }.orEmpty(), this["label"] as? String, this["border"] as? Boolean)
        }
    }

    /**
     * Uses the same staff lookup as getChatAuthorColor but reads the image URL instead.
     */
    fun getChatStaffImageUrl(staffId: String): String? {
        val obj = (trainer.appConfig?.spclAuthors?.get(staffId)
            ?: trainer.appConfig?.spclAuthors?.get("anystaff"))
        return (obj as? HashMap<*,*>)?.get("image_url") as? String
    }

    fun isChatModeGroupOnly(): Boolean {
        return trainer.chatConfig?.mode == ChatModes.GROUP_ONLY.value
    }

    /**
     * Reads tags[id][key] from the trainer's app config; a null key, a missing tag document or a
     * missing key yields null.
     */
    private fun tagObject(id: String, key: String?): Map<*, *>? {
        if(key == null)
            return null

        return (trainer.appConfig?.tags?.get(id) as? Map<*,*>)
            ?.get(key) as Map<*,*>?
    }

    /**
     * Does an unchecked cast of the whole tag document into the same map shape that TagWrap takes.
     */
    fun tagDocument(id: String) : Map<String, Map<String, Any>>?{
        return trainer.appConfig?.tags?.get(id) as? Map<String, Map<String, Any>>
    }

    /**
     * Applies the same localized-then-plain rule as TagWrap.valueOf, but to tags[id][key].
     */
    fun tagValueOf(id: String, key: String?): String? {
        val tagObj = tagObject(id, key)?:return null

        // Localized value first, plain value as fallback
        return (tagObj["value_" + Locale.getDefault().language]
            ?: return tagObj["value"] as? String) as String
    }

    /**
     * Null means the tag itself is missing; a tag without the field gives false.
     */
    fun tagIsDefault(id: String, key: String?): Boolean? {
        val tagObj = tagObject(id, key)?:return null

        return (tagObj["isDefault"]?: return false) as Boolean
    }

    /**
     * Unlike TagWrap.isAppEnabled, a tag that lacks the field reads as disabled here.
     */
    fun tagIsAppEnabled(id: String, key: String?): Boolean? {
        val tagObj = tagObject(id, key)?:return null

        return (tagObj["app_enabled"]?: return false) as Boolean
    }

    /**
     * The order is stored as a Long and narrowed to Int; a missing field gives 0.
     */
    fun tagOrderOf(id: String, key: String?): Int? {
        val tagObj = tagObject(id, key)?:return null

        return ((tagObj["order"] ?: return 0) as Long).toInt()
    }

    /**
     * A missing tag gives null, but a tag without the field gives "N/A".
     */
    fun tagSubOpOf(id: String, key: String?): String? {
        val tagObj = tagObject(id, key)?:return null

        return (tagObj["sub_op"]?: return "N/A") as String
    }

    fun tagUnitTypeOf(id: String, key: String?): String? {
        val tagObj = tagObject(id, key)?:return null

        return (tagObj["unit_type"]?: return "N/A") as String
    }

    /**
     * Download defaults differ: follow-along downloads are off unless set, while structured and
     * explore downloads default to on.
     */
    fun isSingleWorkoutDownloadEnable() : Boolean {
        return (trainer.workoutConfig?.dl_follow_along ?: false)
    }

    fun isStructWorkoutDownloadEnable() : Boolean {
        return (trainer.workoutConfig?.dl_structured ?: true)
    }

    fun isWorkoutDownloadExploreEnable() : Boolean {
        return (trainer.workoutConfig?.dl_explore ?: true)
    }

    fun shouldShowExerciseThumbnailWoProgress() : Boolean {
        return trainer.workoutConfig?.showThumbnailInWorkoutProgress ?: false
    }

}
