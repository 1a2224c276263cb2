/*
 * Renders a currency's symbol using a locale known to use that currency, and formats numeric
 * strings as money in the default locale's currency format. The currency-to-locale map is filled
 * once, when the object loads, and is read by getCurrencySymbol.
 */
package com.seltafen.fitness.support.utils

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.SortedMap
import java.util.TreeMap

object CurrencyUtil {

    /**
     * Keys are ordered by ISO currency code; when several locales share a currency, the locale put
     * last replaces the earlier one.
     */
    var currencyLocaleMap: SortedMap<Currency, Locale>? = TreeMap { o1, o2 -> compareByCode(o1, o2) }

    init {
        val locales = Locale.getAvailableLocales()
        locales.forEach {
            // Locales whose currency can't be resolved throw, and the empty catch skips them.
            try {
                val currency = Currency.getInstance(it)
                currencyLocaleMap?.put(currency, it)
            } catch (e: Exception) {
            }
        }
    }


    fun getCurrencySymbol(currencyCode: String): String {
        val currency = Currency.getInstance(currencyCode)
        return currency.getSymbol(currencyLocaleMap?.get(currency))
    }

    fun String.toLocaleCurrencyFormat(currencyCode: String?, removeTrailingZeros: Boolean = true): String {
        // A string that isn't a number, or a blank currency code, comes back unchanged.
        val price = toDoubleOrNull() ?: return this
        if (currencyCode.isNullOrBlank()) return this
        val format = NumberFormat.getCurrencyInstance()
        val currency = Currency.getInstance(currencyCode)
        format.currency = currency
        // If the default locale puts the symbol first, 12 in USD formats as $12.00 and becomes
        // $12, while 12.50 keeps its cents.
        return if (removeTrailingZeros) {
            val withSymbol = format.format(price)
            return withSymbol.replace("[,.]00$".toRegex(), "")
        } else {
            format.format(price)
        }

    }


    private fun compareByCode(o1: Currency, o2: Currency): Int {
        val code1 = o1.currencyCode
        val code2 = o2.currencyCode
        return code1.compareTo(code2)
    }
}
