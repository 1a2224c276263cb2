/*
 * Firestore model of a sellable pack and its price options. Each stored field is nullable and
 * mapped by PropertyName. The localized getters are marked @Exclude, so they are computed when
 * read and are not written back. PriceOptions wraps its nullable fields in accessors that fall
 * back to empty strings, zero or false. sellingPrice builds on those accessors, and dayPrice turns
 * the selling price into a per-day figure with PurchaseDurationType so options of different
 * lengths can be compared. price_opts defaults to an empty list, so callers can iterate it without
 * a null check.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.seltafen.repository.extension.localized
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * A plan pack the trainer sells, with its price options. durationPriceType is the unit
 * (PurchaseDurationType) prices are compared in.
 */
data class Pack(
    @get:PropertyName("title") @set:PropertyName("title") var title: String? = null,
    @get:PropertyName("title_locales") @set:PropertyName("title_locales") var titleLocales: Map<String, String>? = null,
    @get:PropertyName("description") @set:PropertyName("description") var description: String? = null,
    @get:PropertyName("description_locales") @set:PropertyName("description_locales") var descriptionLocales: Map<String, String>? = null,
    @get:PropertyName("plan_includes") @set:PropertyName("plan_includes") var planIncludes: List<String>? = null,
    @get:PropertyName("plan_includes_locales") @set:PropertyName("plan_includes_locales") var planIncludesLocales: Map<String, List<String>>? = null,
    @get:PropertyName("how_it_works") @set:PropertyName("how_it_works") var howItWorks: List<String>? = null,
    @get:PropertyName("how_it_works_locales") @set:PropertyName("how_it_works_locales") var howItWorksLocales: Map<String, List<String>>? = null,
    @get:PropertyName("image") @set:PropertyName("image") var image: String? = null,
    @get:PropertyName("index") @set:PropertyName("index") var index: Int? = null,
    @get:PropertyName("active") @set:PropertyName("active") var active: Boolean? = null,
    @get:PropertyName("hidden") @set:PropertyName("hidden") var hidden: Boolean? = null,
    @get:PropertyName("featured") @set:PropertyName("featured") var featured: Boolean? = null,
    @get:PropertyName("price_opts") @set:PropertyName("price_opts") var price_opts: List<PriceOptions> = emptyList(),
    @get:PropertyName("infer_discount") @set:PropertyName("infer_discount") var inferDiscount: Boolean? = null,
    @get:PropertyName("infer_best_value") @set:PropertyName("infer_best_value") var inferBestValue: Boolean? = null,
    @get:PropertyName("duration_price_type") @set:PropertyName("duration_price_type") var durationPriceType: String? = null,
    @get:PropertyName("vid_call") @set:PropertyName("vid_call") var videoCall: VideoCall? = null
) : Model() {
    // Passes titleLocales to localized. The result is null whenever title is null, whatever the
    // locale map holds.
    val titleLocalized: String?
        @Exclude get() = title?.localized(titleLocales)

    // Same as titleLocalized, but for the description and its locale map.
    val descriptionLocalized: String?
        @Exclude get() = description?.localized(descriptionLocales)

    // Looks up the device's language code (e.g. "de") in the locale map. It falls back to the base
    // list when the map is null or has no entry for that language.
    val planIncludesLocalized: List<String>?
        @Exclude get() = planIncludesLocales?.get(java.util.Locale.getDefault().language) ?: planIncludes

    // Same lookup as planIncludesLocalized, applied to the how-it-works steps.
    val howItWorksLocalized: List<String>?
        @Exclude get() = howItWorksLocales?.get(java.util.Locale.getDefault().language) ?: howItWorks
}

/**
 * One way to buy a pack: a one-time or subscription price for a duration, with an optional
 * discount, trial and store product.
 */
data class PriceOptions(
    @get:PropertyName("id") @set:PropertyName("id") var optionId: String? = null,
    @get:PropertyName("mode") @set:PropertyName("mode") var paymentMode: String? = null,
    @get:PropertyName("currency") @set:PropertyName("currency") var priceCurrency: String? = null,
    @get:PropertyName("price") @set:PropertyName("price") var listPrice: Double? = null,
    @get:PropertyName("discounted_price") @set:PropertyName("discounted_price") var discounted_price: Double? = null,
    @get:PropertyName("discount_enabled") @set:PropertyName("discount_enabled") var discount_enabled: Boolean? = null,
    @get:PropertyName("duration") @set:PropertyName("duration") var durationCount: Int? = null,
    @get:PropertyName("duration_type") @set:PropertyName("duration_type") var duration_type: String? = null,
    @get:PropertyName("subs_duration_type") @set:PropertyName("subs_duration_type") var subs_duration_type: String? = null,
    @get:PropertyName("trial_enabled") @set:PropertyName("trial_enabled") var trial_enabled: Boolean? = null,
    @get:PropertyName("trial_cost") @set:PropertyName("trial_cost") var trial_cost: Double? = null,
    @get:PropertyName("trial_duration") @set:PropertyName("trial_duration") var trial_duration: Int? = null,
    @get:PropertyName("trial_duration_type") @set:PropertyName("trial_duration_type") var trial_duration_type: String? = null,
    @get:PropertyName("play_product_id") @set:PropertyName("play_product_id") var play_product_id: String? = null,
    @get:PropertyName("active") @set:PropertyName("active") var activeFlag: Boolean? = null,
    @get:PropertyName("enabled") @set:PropertyName("enabled") var enabled: Boolean? = null
) {
    // Each of these accessors turns a missing stored value into an empty string or zero, so
    // callers never handle null.
    fun id(): String = optionId ?: ""
    fun mode(): String = paymentMode ?: ""
    fun currency(): String = priceCurrency ?: ""
    fun price(): Double = listPrice ?: 0.0
    fun discountedPrice(): Double = discounted_price ?: 0.0
    fun duration(): Int = durationCount ?: 0
    fun durationType(): String = duration_type ?: ""
    fun subsDurationType(): String = subs_duration_type ?: ""
    fun trialCost(): Double = trial_cost ?: 0.0
    fun trialDuration(): Int = trial_duration ?: 0
    fun trialDurationType(): String = trial_duration_type ?: ""
    fun playProductId(): String = play_product_id ?: ""
    // Only an explicit true counts; a null flag reads as inactive.
    fun active(): Boolean = activeFlag == true
    // Unlike active(), only an explicit false disables; a missing enabled field leaves the option
    // enabled.
    @Exclude fun isEnabled(): Boolean = enabled != false
    fun isDiscountEnabled(): Boolean = discount_enabled == true
    fun isTrialPackEnabled(): Boolean = trial_enabled == true
    // In-app purchase is offered only when a store product id is set and not empty.
    fun isInAppPurchaseEnabled(): Boolean = playProductId().isNotEmpty()

    // Property form of isEnabled(). @JvmName gives its getter a separate JVM name so it does not
    // clash with the function of the same name.
    val isEnabled: Boolean
        @Exclude @JvmName("enabledFlag") get() = isEnabled()

    // Property form of isDiscountEnabled(), renamed on the JVM for the same reason as isEnabled.
    val isDiscountEnabled: Boolean
        @Exclude @JvmName("discountEnabledFlag") get() = isDiscountEnabled()

    /**
     * The price paid: the discounted one when the discount is on.
     */
    fun sellingPrice(): Double = if (isDiscountEnabled()) discountedPrice() else price()

    /**
     * The selling price per day, or null without a duration.
     */
    fun dayPrice(): Double? {
        // Converts the duration to days with the unit's factor; an unknown unit counts as days.
        // Example: duration 3 of "months" gives 3 × 30 = 90 days.
        val days = duration() * PurchaseDurationType.find(durationType()).factor()
        // A duration of zero or less gives null rather than dividing by zero. Example: a selling
        // price of 45.0 over 90 days gives 0.5 per day.
        return if (days > 0) sellingPrice() / days else null
    }
}
