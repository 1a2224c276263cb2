/*
 * Enums whose value strings match what is stored for packs, payments, subscription lengths and
 * statuses. PurchaseDurationType also converts a unit into days for price comparison.
 */
package com.seltafen.repository.data

enum class PackPaymentMode(val value: String, val displayValue: String) {
    SUBSCRIPTION("subscription", "Subscription"),
    ONE_TIME("one_time", "One time")
}

enum class PackFilter(val filter: String) {
    ALL("all"),
    VID_ONLY("vid_only"),
    NON_IAP("non_iap")
}

/**
 * disableSubscription defaults to false, and none of the three gateways overrides it.
 */
enum class PaymentGateway(val displayValue: String, val disableSubscription: Boolean = false) {
    STRIPE("stripe"),
    PAYPAL("paypal"),
    RAZORPAY("razorpay")
}

enum class SubscriptionDurationType(val value: String) {
    WEEK("week"),
    WEEK_6("6_week"),
    MONTH("month"),
    MONTH_2("2_month"),
    MONTH_6("6_month"),
    QUARTER("quarter"),
    YEAR("year")
}

/**
 * factor is the number of days in one unit, used to scale a price per day.
 */
enum class PurchaseDurationType(val durationType: String, private val days: Int) {
    /**
     * Day counts are approximations: a month is 30 days, so 12 months give 360 days, not a year's
     * 365.
     */
    DAYS("days", 1),
    WEEKS("weeks", 7),
    MONTHS("months", 30),
    QUARTERS("quarters", 90),
    YEARS("years", 365);

    fun factor(): Int = days

    companion object {
        /**
         * An unknown or null type counts as days.
         */
        fun find(type: String?): PurchaseDurationType = values().find { it.durationType == type } ?: DAYS
    }
}

enum class SubscriptionStatus(val value: String) {
    Active("active"),
    PastDue("past_due"),
    /**
     * The stored value is spelled "canceled", so comparisons must use value and not the constant's
     * name.
     */
    Cancelled("canceled")
}

enum class TrialStatus(val value: String) {
    TRIALING("trialing")
}
