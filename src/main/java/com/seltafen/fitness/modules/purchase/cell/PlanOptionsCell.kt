/*
 * Builds the styled text for the four corners of a plan price option: top-left shows the duration,
 * bottom-left the payment type, top-right the price, and bottom-right a trial, struck-out or
 * per-period price. Each corner function uses the Play Billing SkuDetails first when the cell has
 * one, and otherwise derives its text from PriceOptions and PackWrap. Shared helpers turn ISO 8601
 * period strings such as "P3M" into a count and a plural label, drop a trailing ",00" or ".00"
 * from store prices, and trim doubles before currency formatting. Results are SpannableStrings
 * whose bold, color, strikethrough and size spans sit at offsets computed from the lengths of the
 * pieces joined.
 */
package com.seltafen.fitness.modules.purchase.cell

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.toSafeInt
import com.seltafen.fitness.support.utils.CurrencyUtil.toLocaleCurrencyFormat
import com.seltafen.fitness.support.utils.toSpannableString
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.data.PackPaymentMode
import com.seltafen.repository.data.PriceOptions
import com.seltafen.repository.data.PurchaseDurationType
import com.seltafen.repository.data.SubscriptionDurationType

/**
 * skuDetail is mutable; once it is set, all four corner functions return store-based text and
 * ignore planOption.
 */
data class PlanOptionsCell(val packWrap: PackWrap, val planOption: PriceOptions, var skuDetail : SkuDetails? = null) : Cell

/**
 * Takes the count from the digits of subscriptionPeriod (toSafeInt is given 1) and the unit from
 * its letter, so "P3M" yields the month plural for 3.
 */
fun SkuDetails.planDuration(context: Context): CharSequence {
    return SpannableString(
        subscriptionPeriod.iso8601PeriodName(context, subscriptionPeriod.iso8601Period().toSafeInt(1))
    ).apply {
        // INCLUSIVE_INCLUSIVE lets the bold span also cover text that is later inserted at either
        // end.
        setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }
}

fun SkuDetails.skuType(context: Context): CharSequence {
    // Only INAPP maps to the one-time label; every other type, subscriptions included, gets the
    // subscription label, shown grey and bold.
    val type = if (this.type == BillingClient.SkuType.INAPP)
        context.resources.getString(R.string.oneTime)
    else
        context.resources.getString(R.string.subscription)
    return SpannableString(type).apply {
        this.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_grey_color)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun SkuDetails.priceInfo(): CharSequence {
    // The pattern needs a comma or dot before the final "00": "$9.00" becomes "$9", while "$9.50"
    // and "$100" stay unchanged.
    val amount = price.replace("[,.]00$".toRegex(), "")
    return SpannableString(amount).apply {
        this.setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    }
}

fun SkuDetails.title(context: Context): CharSequence {
    // Without a trial, the title is the period and trimmed price joined by " · ", e.g. "P1M" at
    // "$5.00" gives the month plural for 1, then " · $5"; with a trial, it is the free label plus
    // the trial period.
    if (freeTrialPeriod.isEmpty()) {
        val duration = subscriptionPeriod.iso8601PeriodName(context, subscriptionPeriod.iso8601Period().toSafeInt(1))
        val amount = price.replace("[,.]00$".toRegex(), "")

        return SpannableString("$duration · $amount").apply {
            this.setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
    } else {
        val free = context.getString(R.string.free)
        val duration = " ${freeTrialPeriod.iso8601PeriodName(context, freeTrialPeriod.iso8601Period().toSafeInt(1))}"
        return SpannableString("$free$duration").apply {
            this.setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
    }
}

/**
 * Builds "free forFirst duration" with the free word and the period bold and black; returns an
 * empty string when there is no trial.
 */
fun SkuDetails.freeTrialText(context: Context): CharSequence {
    if (freeTrialPeriod.isNotEmpty()) {
        val free = context.getString(R.string.free)
        val forFirst = context.getString(R.string.forFirst)
        val freeTrialPeriodMsg = freeTrialPeriod.iso8601Period().toSafeInt(1)
        val duration = freeTrialPeriod.iso8601PeriodName(context, freeTrialPeriodMsg)

        val text= "$free $forFirst $duration"
        return SpannableString(text).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, free.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), 0, free.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            // The duration span starts at the first occurrence of the duration text and runs to
            // the end.
            setSpan(StyleSpan(Typeface.BOLD), this.indexOf(duration), this.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), this.indexOf(duration), this.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
    } else {
        return ""
    }
}

fun SkuDetails.subTitle(context: Context): CharSequence {
    // Without a trial, only the plain subscription label is returned, with no price.
    if (freeTrialPeriod.isEmpty()) {
        return context.getString(R.string.subscription)
    } else {
        // Builds "thereafter price / period" from subscriptionPeriod, not from the trial period.
        val freeTrialPeriodMsg = subscriptionPeriod.iso8601Period().toSafeInt(1)
        val thereafter = context.getString(R.string.thereafter)
        val priceWithoutCents = price.replace("[,.]00$".toRegex(), "")
        val duration = subscriptionPeriod.iso8601PeriodName(context, freeTrialPeriodMsg)

        val text = "$thereafter $priceWithoutCents / $duration"

        return SpannableString(text).apply {
            // Spans start at thereafter.length, so they cover the space after that word and
            // everything following it.
            setSpan(StyleSpan(Typeface.BOLD), thereafter.length, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), thereafter.length, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
    }
}

// Keeps only the digits of an ISO 8601 period such as "P3M".
fun String.iso8601Period(): String {
    // All digits are concatenated, so "P1Y2M" gives "12".
    val numberOnly = StringBuilder()
    for (c in toCharArray()) {
        if (c.isDigit()) {
            numberOnly.append(c)
        }
    }
    return numberOnly.toString()
}

fun String.iso8601PeriodName(context: Context, count: Int): String {
    // Letters are tested in the order d, m, y, w and the first match wins, so "P1Y2M" gets the
    // month plural; a string with none of them gives "". count both picks the plural form and
    // fills its placeholder.
    return if (contains("d") || contains("D"))
        context.resources.getQuantityString(R.plurals.day_data_plurals, count, count)
    else if (contains("m") || contains("M"))
        context.resources.getQuantityString(R.plurals.month_data_plurals, count, count)
    else if (contains("y") || contains("Y"))
        context.resources.getQuantityString(R.plurals.year_data_plurals, count, count)
    else if (contains("w") || contains("W"))
        context.resources.getQuantityString(R.plurals.week_data_plurals, count, count)
    else
        ""

}

// Drops a trailing ".0", otherwise formats with two decimals.
private fun Double?.getDoubleNumber(): String {
    return if (this?.toString()?.endsWith(".0") == true)
        // Reached only when the text ends in ".0", so 12.0 gives "12"; other values go to
        // format(2), and null gives "".
        this.toString().replace(".0", "")
    else
        this?.format(2) ?: ""
}


/**
 * Without store data, the label is built as count, unit label and an optional saving tag, e.g.
 * one-time 24 months gives "2 Years".
 */
fun PlanOptionsCell.topLeft(context: Context): CharSequence? {
    if (skuDetail != null)
        return skuDetail?.planDuration(context)

    // duration() is read as a count in units of durationType().
    val months = planOption.duration()
    // True for a whole number of years in months, e.g. 24 months shows as "2 Years" with bold count and
    // label.
    val intoYear = months.mod(12) == 0 && planOption.durationType() == PurchaseDurationType.MONTHS.durationType

    // For subscriptions the count prefix stays empty, because the subscription label already names
    // the period.
    val isSubscription = planOption.mode() == PackPaymentMode.SUBSCRIPTION.value
    val years = ""

    // The count text keeps a trailing space as separator: 24 months gives "2 ", 18 months gives
    // "18 ".
    val duration = if (isSubscription)
        years
    else if (intoYear)
        "${planOption.duration() / 12} "
    else
        "${planOption.duration()} "

    // Subscriptions take their label from subsDurationType; an unmatched value falls back to the
    // raw durationType string.
    val durationType = if (planOption.mode() == PackPaymentMode.SUBSCRIPTION.value) {
        when (planOption.subsDurationType()) {
            SubscriptionDurationType.WEEK.value -> context.resources.getString(R.string.weekly).capitalize()
            SubscriptionDurationType.WEEK_6.value -> "6 ${context.resources.getString(R.string.weekly).capitalize()}"
            SubscriptionDurationType.MONTH.value -> context.resources.getString(R.string.monthly).capitalize()
            SubscriptionDurationType.MONTH_2.value -> "2 ${context.resources.getString(R.string.monthly)}"
            SubscriptionDurationType.MONTH_6.value -> "6 ${context.resources.getString(R.string.monthly)}"
            SubscriptionDurationType.QUARTER.value -> context.resources.getString(R.string.quaterly).capitalize()
            SubscriptionDurationType.YEAR.value -> context.resources.getString(R.string.yearly).capitalize()
            else -> planOption.durationType()
        }
    } else {
        // durationCount mirrors the count shown, so 12 months counts as 1 year for the singular
        // check below.
        val durationCount = if (intoYear) planOption.duration() / 12 else planOption.duration()
        when (planOption.durationType()) {
            PurchaseDurationType.DAYS.durationType -> context.resources.getString(R.string.days).capitalize()

            PurchaseDurationType.MONTHS.durationType -> {
                if (intoYear)
                    context.resources.getString(R.string.years).capitalize()
                else
                    context.resources.getString(R.string.months).capitalize()
            }
            PurchaseDurationType.QUARTERS.durationType -> context.resources.getString(R.string.quarters).capitalize()
            PurchaseDurationType.WEEKS.durationType -> context.resources.getString(R.string.weeks).capitalize()
            PurchaseDurationType.YEARS.durationType -> {
                context.resources.getString(R.string.years).capitalize()
            }
            else -> planOption.durationType()
        }.let {
            // For a count of 1 the last character is dropped to make it singular, e.g. "Years"
            // becomes "Year" and "Months" becomes "Month".
            if (durationCount == 1)
                it.slice(0..it.length - 2)
            else
                it
        }
    }

    // The saving compares this option's day price with the pack's highest day price; if
    // maxDayPrice is null it becomes 0.0, so no non-negative dayPrice passes the check.
    val saving = planOption.dayPrice()
    val maxDayPrice = packWrap.maxDayPrice() ?: 0.0
    val tag = context.getString(R.string.discountTag)

    val finalSaving = if (packWrap.shouldInfer() && saving != null && saving < maxDayPrice) {
        // A dayPrice of 0.5 against a max of 2.0 gives (1 - 0.25) * 100 = 75, shown as "tag 75%";
        // the value is capped at 99, and a formatted result of "0" is dropped.
        val result = Math.min((1 - (saving / maxDayPrice)) * 100, 99.0).format(0)
        if (result == "0")
            ""
        else
            "$tag $result%"
    } else {
        ""
    }

    val concatString = if (finalSaving.isNotEmpty())
        "$duration$durationType $finalSaving"
    else
        "$duration$durationType"

    return SpannableString(concatString).apply {
        // Bold covers exactly the count and unit label, i.e. duration.length + durationType.length
        // characters.
        setSpan(StyleSpan(Typeface.BOLD), 0, duration.length + durationType.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        if (finalSaving.isNotEmpty()) {
            // The grey span covers the separating space plus the tag (hence the + 1), leaving the
            // percentage uncoloured; the size span covers the space, tag and percentage.
            setSpan(ForegroundColorSpan(context.resources.getColor(R.color.text_grey_color)),
                    duration.length + durationType.length, duration.length + durationType.length + tag.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(RelativeSizeSpan(0.8f), duration.length + durationType.length, concatString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

/**
 * Without store data, the payment mode maps to a grey one-time or subscription label; an unknown
 * mode gives an empty string.
 */
fun PlanOptionsCell.bottomLeft(context: Context): CharSequence? {
    if (skuDetail != null)
        return skuDetail?.skuType(context)

    val typeS = when (planOption.mode()) {
        PackPaymentMode.ONE_TIME.value -> context.getString(R.string.oneTime)
        PackPaymentMode.SUBSCRIPTION.value -> context.getString(R.string.subscription)
        else -> ""
    }
    val type = SpannableString(typeS).apply {
        setSpan(ForegroundColorSpan(context.resources.getColor(R.color.text_grey_color)), 0, typeS.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return TextUtils.concat(type)
}

fun PlanOptionsCell.topRight(context: Context): CharSequence? {
    if (skuDetail != null)
        // The ?: fallback applies only if the mutable skuDetail reads null on this second access.
        return skuDetail?.priceInfo() ?: "N/A"

    // On the discount path, a discounted price of 0.0 shows the free label instead of a currency
    // amount.
    if (planOption.isDiscountEnabled()) {

        val oldPriceText = planOption.price()
                .getDoubleNumber()
                .toLocaleCurrencyFormat(planOption.currency())

        val newPriceText = if (planOption.discountedPrice() == 0.0) {
            context.getString(R.string.free)
        } else {
            planOption.discountedPrice().getDoubleNumber().toLocaleCurrencyFormat(planOption.currency())
        }

        // The old price is shown in front of the new one only when the trial pack is enabled;
        // otherwise just the new price appears.
        val price = if (planOption.isTrialPackEnabled()) "$oldPriceText $newPriceText" else newPriceText

        return SpannableString(price).apply {
            if (planOption.isTrialPackEnabled()) {
                // The old price is red, struck out and shrunk to 80%, while the bold span below
                // covers the whole text.
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.calendar_red)), 0, oldPriceText.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(StrikethroughSpan(), 0, oldPriceText.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(RelativeSizeSpan(0.8f), 0, oldPriceText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
    } else {
        // A list price of 0.0 shows the free label; other prices are trimmed and then
        // currency-formatted.
        val priceString = if (planOption.price() == 0.0) {
            context.getString(R.string.free)
        } else {
            planOption.price().getDoubleNumber()
                .toLocaleCurrencyFormat(planOption.currency())
        }
        val perDuration = perDurationType(context, this)
        // The per-period price is shown before the price only when it is non-empty and the trial
        // pack is enabled; otherwise the plain price string is returned without spans.
        return if (perDuration.isNotEmpty() && planOption.isTrialPackEnabled())
            SpannableString("$perDuration $priceString").apply {
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.calendar_red)), 0, perDuration.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(RelativeSizeSpan(0.8f), 0, perDuration.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                setSpan(StyleSpan(Typeface.BOLD), perDuration.length, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        else
            SpannableString(priceString)
    }
}

fun PlanOptionsCell.bottomRight(context: Context): CharSequence? {
    // A null from freeTrialText cannot reach the ?: through the non-null store path; an empty
    // trial text already comes back as "".
    if (skuDetail != null)
        return skuDetail?.freeTrialText(context) ?: ""

    // Trial takes precedence over discount; a discount shows the full list price red, struck out
    // and at 80%.
    if (planOption.isTrialPackEnabled()) {
        return trialText(context, this)
    } else if (planOption.isDiscountEnabled()) {
        return planOption.price().getDoubleNumber()
                .toLocaleCurrencyFormat(planOption.currency())
                .toSpannableString().apply {
                    setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.calendar_red)), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    setSpan(StrikethroughSpan(), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    setSpan(RelativeSizeSpan(0.8f), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
    } else {
        // With neither trial nor discount, the per-period price appears here in red at 80%, and
        // may be empty.
        val perDuration = perDurationType(context, this)
        return SpannableString(perDuration).apply {
            setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.calendar_red)), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            setSpan(RelativeSizeSpan(0.8f), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

// The callers pass the option first.
@JvmName("topLeftOf") fun topLeft(option: PlanOptionsCell, context: Context) = option.topLeft(context)
@JvmName("bottomLeftOf") fun bottomLeft(option: PlanOptionsCell, context: Context) = option.bottomLeft(context)
@JvmName("topRightOf") fun topRight(option: PlanOptionsCell, context: Context) = option.topRight(context)
@JvmName("bottomRightOf") fun bottomRight(option: PlanOptionsCell, context: Context) = option.bottomRight(context)

/**
 * Returns "" unless the pack sets a durationPriceType, the option has a durationType, its dayPrice
 * is non-zero and the two units differ; otherwise it multiplies dayPrice by the target unit's
 * factor(), formats it to two decimals, adds the currency and appends a short "per" suffix.
 */
private fun perDurationType(context: Context, option: PlanOptionsCell): String {
    val durationPriceType = option.packWrap.pack.durationPriceType

    return if (!durationPriceType.isNullOrEmpty() && option.planOption.durationType().isNotEmpty()) {
        val perDurationPrice = option.planOption.dayPrice() ?: 0.0

        if (perDurationPrice == 0.0)
            return ""

        if (durationPriceType == option.planOption.durationType())
            return ""

        val actualPrice = perDurationPrice * PurchaseDurationType.find(durationPriceType).factor()
        "${actualPrice.format(2)
            .toLocaleCurrencyFormat(option.planOption.currency())}${perString(PurchaseDurationType.find(durationPriceType), context)}"
    } else
        ""
}

/**
 * This when is an expression over PurchaseDurationType with no else branch, so adding a constant
 * there requires a branch here or compilation fails.
 */
private fun perString(type: PurchaseDurationType, context: Context) = when (type) {
    PurchaseDurationType.DAYS -> context.getString(R.string.perDay)
    PurchaseDurationType.WEEKS -> context.getString(R.string.perWeekShort)
    PurchaseDurationType.MONTHS -> context.getString(R.string.perMonthShort)
    PurchaseDurationType.QUARTERS -> context.getString(R.string.perQuarterShort)
    PurchaseDurationType.YEARS -> context.getString(R.string.perYearShort)
}


/**
 * Builds "price forFirst period", where price is the trial cost or the free label, and a
 * trialDuration of 1 drops the last character of trialDurationType ("days" becomes "day"), while 7
 * gives "7 days"; an unknown mode returns "".
 */
private fun trialText(context: Context, option: PlanOptionsCell): CharSequence {
    when (option.planOption.mode()) {
        PackPaymentMode.ONE_TIME.value -> {
            val priceString = if (option.planOption.trialCost() > 0.0)
                option.planOption.trialCost().getDoubleNumber()
                    .toLocaleCurrencyFormat(option.planOption.currency())
            else
                context.getString(R.string.free)

            val duration = if (option.planOption.trialDuration() == 1)
                "${option.planOption.trialDurationType().take(option.planOption.trialDurationType().length - 1)}"
            else
                "${option.planOption.trialDuration()} ${option.planOption.trialDurationType()}"

            return (SpannableStringBuilder(context.getString(R.string.forFirst))).apply {
                // The price is inserted before the forFirst text and the period appended after it,
                // so offsets below are measured on the final text.
                insert(0, "$priceString ")
                append(" $duration")

                // The grey span starts at the space after the price and ends where the period
                // begins, covering " forFirst ".
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_grey_color)), priceString.length, this.length - duration.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), 0, priceString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), 0, priceString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), this.length - duration.length, this.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), this.length - duration.length, this.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
        PackPaymentMode.SUBSCRIPTION.value -> {
            val priceString = if (option.planOption.trialCost() > 0.0)
                option.planOption.trialCost().getDoubleNumber()
                    .toLocaleCurrencyFormat(option.planOption.currency())
            else
                context.getString(R.string.free)

            val duration = if (option.planOption.trialDuration() == 1)
                "${option.planOption.trialDurationType().take(option.planOption.trialDurationType().length - 1)}"
            else
                "${option.planOption.trialDuration()} ${option.planOption.trialDurationType()}"


            return (SpannableStringBuilder(context.getString(R.string.forFirst))).apply {
                insert(0, "$priceString ")
                append(" $duration")

                setSpan(StyleSpan(Typeface.BOLD), 0, priceString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), 0, priceString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                // Here the period is located by its first occurrence; a final NORMAL style span
                // covers the last priceString.length characters.
                setSpan(StyleSpan(Typeface.BOLD), this.indexOf(duration), this.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), this.indexOf(duration), this.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(StyleSpan(Typeface.NORMAL), this.length - priceString.length, this.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
        else -> return ""

    }
}
