package com.seltafen.repository.components

import com.seltafen.repository.data.Pack
import com.seltafen.repository.data.PriceOptions
import kotlin.math.max
import org.json.JSONObject

class PackWrap(private val _id: String, private val _path: String, val pack: Pack) : Wrap {
    override fun getId(): String {
        return _id
    }

    override fun getRemotePath(): String {
        return _path
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return pack
    }

    private fun priceOptions(): List<PriceOptions> {
        return pack.price_opts.filter { opts -> opts.isEnabled }
    }

    /**
     * Highest day price among enabled options, skipping options without one. Returns 0.0 when none
     * qualify; day prices 2.5 and 4.0 give 4.0.
     */
    fun maxDayPrice(): Double {
        var d = 0.0
        val priceOptions = priceOptions()
        for (opts in priceOptions) {
            opts.dayPrice()?.let { it ->
                d = max(d, it)
            }
        }
        return d
    }

    /**
     * Checks whether discounts can be inferred: inference is enabled, there is more than one
     * enabled option, a duration price type is set, and every option has a day price in the same currency.
     */
    fun shouldInfer(): Boolean {
        val priceOptions = priceOptions()
        val currency = priceOptions.firstOrNull()?.currency()
        var currencyMisMatchTemp = false
        var invalidPriceOpt = false
        // This loop walks the enabled price options and compares each with the
        // first enabled option's currency. A single missing day price blocks inference.
        for (opts in priceOptions) {
            if (opts.dayPrice() == null) invalidPriceOpt = true
            if (opts.currency() != currency) {
                currencyMisMatchTemp = true
            }
        }

        return pack.inferDiscount == true && (priceOptions.size > 1) && pack.durationPriceType != null && (!currencyMisMatchTemp && !invalidPriceOpt)
    }

    /**
     * Best value is inferred only when discounts are.
     */
    fun shouldInferBestValue(): Boolean {
        return shouldInfer() && pack.inferBestValue == true
    }

    fun hasActivePacks(): Boolean {
        return pack.price_opts.any { it.active() }
    }
}
