/*
 * Holds app-wide settings read from a Firestore document. Each stored key is bound to a Kotlin
 * property through PropertyName on both the getter and the setter, so reads and writes use the
 * same key. Nested settings arrive either as their own typed objects or as loose maps and lists. A
 * field missing from the document keeps the default given here, so callers must treat the null
 * defaults as unset.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor, which
 * Firestore's object mapping needs before it fills properties through setters. Stored keys can
 * differ from property names: the value under chat_attachment_limit lands in
 * client_chat_file_max_size. The final flag has no annotation, so it is mapped under its own
 * property name.
 */
data class AppConfig(
    @get:PropertyName("alert_days_before_expiry")
    @set:PropertyName("alert_days_before_expiry")
    var alert_days_before_expiry: Int? = null,
    @get:PropertyName("chat_attachment_limit")
    @set:PropertyName("chat_attachment_limit")
    var client_chat_file_max_size: Double? = null,
    @get:PropertyName("email_login_text")
    @set:PropertyName("email_login_text")
    var email_login_text: String? = null,
    @get:PropertyName("shows_home_card_pattern")
    @set:PropertyName("shows_home_card_pattern")
    var showsHomeCardPattern: Boolean? = true,
    @get:PropertyName("sc_record")
    @set:PropertyName("sc_record")
    var scRecord: Boolean? = false,
    @get:PropertyName("logo_placeholder")
    @set:PropertyName("logo_placeholder")
    var logoPlaceholder: Boolean? = false,
    @get:PropertyName("week_threshold_limit")
    @set:PropertyName("week_threshold_limit")
    var weekThresholdLimit: Int = 1,
    @get:PropertyName("strings_config")
    @set:PropertyName("strings_config")
    var stringsConfig: HashMap<String, String>? = HashMap(),
    @get:PropertyName("ob_config")
    @set:PropertyName("ob_config")
    var obConfig: OBConfig?=null,
    @get:PropertyName("plan_grace_period")
    @set:PropertyName("plan_grace_period")
    var planGracePeriod: Int = 0,
    @get:PropertyName("exclusive_login_limit")
    @set:PropertyName("exclusive_login_limit")
    var exclusiveLoginLimit: Int? = null,
    @get:PropertyName("nutrition")
    @set:PropertyName("nutrition")
    var nutrition: NutritionConfig? = null,
    @get:PropertyName("progression")
    @set:PropertyName("progression") var progression: HashMap<String, Any>? = HashMap(),
    @get:PropertyName("spcl_authors")
    @set:PropertyName("spcl_authors") var spclAuthors: HashMap<String, Any>? = HashMap(),
    @get:PropertyName("activities")
    @set:PropertyName("activities") var activities: List<String>? = ArrayList(),
    @get:PropertyName("macroAuto")
    @set:PropertyName("macroAuto") var macroAuto: Boolean? = null,
    @get:PropertyName("fallbackImages")
    @set:PropertyName("fallbackImages") var fallbackImages: FallBackImages? = null,
    @get:PropertyName("app_icon_off")
    @set:PropertyName("app_icon_off") var appIconOff: Boolean? = null,
    @get:PropertyName("tags")
    @set:PropertyName("tags") var tags: HashMap<String, Any>? = null,
    var shouldUpdateLastCheckInWeight: Boolean = true
) : Model()
