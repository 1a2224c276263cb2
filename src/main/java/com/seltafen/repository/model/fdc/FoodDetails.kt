/*
 * Models a food record that Moshi parses from JSON, with nested nutrient and portion entries, and
 * turns it into a UserFoodItem. toDataObject takes the name, serving label, unit, macros and
 * weight from the helpers below. toMacro scales each chosen nutrient amount by gramWeight through
 * perGramWeight, so the macros and servingSize rest on the same weight. The dataType string
 * decides how the weight, serving label and unit are derived. serving also reads the serving tags
 * from TagsRepository, so its result depends on that repository's state at call time.
 */
package com.seltafen.repository.model.fdc

import com.seltafen.repository.components.Wrap
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.TAGS
import com.seltafen.repository.data.UserFoodItem
import com.seltafen.repository.util.UnitUtils
import com.squareup.moshi.Json
import org.json.JSONObject

class FoodDetails(
    @field:Json(name = "foodClass") val foodClass: String,
    @field:Json(name = "description") val description: String?,
    @field:Json(name = "brandOwner") val brandOwner: String?,
    @field:Json(name = "gtinUpc") val gtinUpc: String?,
    @field:Json(name = "dataSource") val dataSource: String?,
    @field:Json(name = "modifiedDate") val modifiedDate: String?,
    @field:Json(name = "availableDate") val availableDate: String?,
    @field:Json(name = "marketCountry") val marketCountry: String?,
    @field:Json(name = "servingSize") val servingSize: Double?,
    @field:Json(name = "servingSizeUnit") val servingSizeUnit: String?,
    @field:Json(name = "householdServingFullText") val householdServingFullText: String?,
    @field:Json(name = "brandedFoodCategory") val brandedFoodCategory: String?,
    @field:Json(name = "dataType") val dataType: String?,
    @field:Json(name = "fdcId") val fdcId: Long?,
    @field:Json(name = "publicationDate") val publicationDate: String?,
    @field:Json(name = "foodNutrients") val foodNutrients: List<FoodNutrient>?,
    @field:Json(name = "foodPortions") val foodPortions: List<FoodPortion>?
) : Wrap {
    /**
     * Of this entry only amount and nutrient.id are read here, both in toMacro.
     */
    class FoodNutrient(
        @field:Json(name = "type") val type: String?,
        @field:Json(name = "id") val id: Long?,
        @field:Json(name = "dataPoints") val dataPoints: Int?,
        @field:Json(name = "max") val max: Double?,
        @field:Json(name = "min") val min: Double?,
        @field:Json(name = "median") val median: Double?,
        @field:Json(name = "amount") val amount: Double?,
        @field:Json(name = "minYearAcquired") val minYearAcquired: Int?,
        @field:Json(name = "nutrient") val nutrient: Nutrient?

    ) {
        class Nutrient(
            @field:Json(name = "id") val id: Long?,
            @field:Json(name = "number") val number: String?,
            @field:Json(name = "name") val name: String?,
            @field:Json(name = "rank") val rank: Int?,
            @field:Json(name = "unitName") val unitName: String?
        )
    }

    /**
     * Only the first portion of foodPortions is read, by gramWeight and serving.
     */
    class FoodPortion(
        @field:Json(name = "id") val id: Long?,
        @field:Json(name = "modifier") val modifier: String?,
        @field:Json(name = "gramWeight") val gramWeight: Double?,
        @field:Json(name = "dataPoints") val dataPoints: Int?,
        @field:Json(name = "minYearAcquired") val minYearAcquired: Int?,
        @field:Json(name = "amount") val amount: Double?,
        @field:Json(name = "sequenceNumber") val sequenceNumber: Int?,
        @field:Json(name = "measureUnit") val measureUnit: MeasureUnit?

    ) {
        class MeasureUnit(
            @field:Json(name = "id") val id: Long?,
            @field:Json(name = "name") val name: String?,
            @field:Json(name = "abbreviation") val abbreviation: String?
        )
    }

    /**
     * A null fdcId gives the string "null" rather than throwing.
     */
    override fun getId() = fdcId.toString()


    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        // Name and description both come from displayName, and a null serving label becomes an
        // empty string.
        val userFoodItem = UserFoodItem(
            name = displayName(),
            description = displayName(),
            serving = serving() ?: "",
            servingUnit = servingUnit(),
            macros = toMacro()
        )
        // servingSize is set to the same weight that toMacro scaled by, for example 40.0 for a
        // Branded item with servingSize 40.
        userFoodItem.servingSize = gramWeight()

        return userFoodItem
    }

    override fun getRemotePath(): String = TODO("Not yet implemented")

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }


    /**
     * Appends the brand in parentheses when present: "Oats" with brand "Brand" gives "Oats
     * (Brand)". A null description with a brand gives " (Brand)", and both null give "".
     */
    fun displayName(): String {
        var res = description
        if (!brandOwner.isNullOrEmpty()) {
            res = res.orEmpty() + " ($brandOwner)"
        }

        return res ?: ""
    }

    fun toMacro(): Macros {
        val macros = Macros()

        // Only the four ids matched below pass the filter; if the list holds the same id twice,
        // the later entry overwrites the field.
        foodNutrients?.filter {
            (it.nutrient?.id == 1003L
                    || it.nutrient?.id == 1008L
                    || it.nutrient?.id == 1005L
                    || it.nutrient?.id == 1004L)
        }?.forEach {
            val gramWeight = gramWeight()
            // A missing amount gives 0.0; an amount of 12.0 per 100 g with a weight of 40.0 gives
            // 4.8.
            val amount = it.amount?.let { value -> perGramWeight(value, gramWeight) } ?: 0.0

            when (it.nutrient?.id) {
                1003L -> macros.protein = amount
                1008L -> macros.calories = amount
                1005L -> macros.carbs = amount
                1004L -> macros.fat = amount
            }
        }

        return macros
    }

    fun gramWeight(): Double {
        // Unknown or null types fall to 100.0, which leaves the amounts per 100 g.
        return when (dataType) {
            "Branded" -> {
                return servingSize ?: 0.0
            }
            "Survey", "Foundation", "SR Legacy" -> {
                // With no first portion the weight is 100.0. Otherwise gramWeight 240.0 with
                // amount 2.0 gives 120.0; a missing amount counts as 1.0 and a missing gramWeight
                // as 0.0.
                val servingSize = foodPortions?.getOrNull(0) ?: return 100.0
                val weight = servingSize.gramWeight ?: 0.0
                val amount = servingSize.amount ?: 1.0
                return weight / amount
            }
            else -> {
                return 100.0
            }
        }
    }

    fun serving(): String? {
        // defaultVal becomes the first tag key whose label is "serving", or the literal "serving"
        // if no key matches; it stays null when the tag wrap or its map is missing.
        val tagWrap = TagsRepository.getTagWrap(TAGS.SERVING.value)
        var defaultVal: String? = null
        tagWrap?.hashMap?.let {
            val filteredMap =
                it.filterKeys { key -> tagWrap.valueOf(key).equals("serving") }
            val keys = filteredMap.keys
            defaultVal = if (keys.isNotEmpty()) keys.first() else "serving"
        }

        // Any null along the chosen path turns into "serving".
        val s = when (dataType) {
            "Branded" -> {
                householdServingFullText
            }
            "SR Legacy" -> {
                foodPortions?.getOrNull(0)?.modifier
            }
            "Survey", "Foundation" -> {
                foodPortions?.getOrNull(0)?.measureUnit?.name
            }
            else -> {
                "serving"
            }
        } ?: "serving"

        var hashMap: Map<String, Map<String, Any>>? = null

        // Keep tags whose label and the serving text contain one another
        tagWrap?.hashMap?.let {
            // A key with no label is compared by the key text itself, but only in the first test,
            // since the second needs a label.
            hashMap = it.filterKeys { key ->
                val q =
                    tagWrap.valueOf(key) ?: run { key }

                val toList = s.contains(q)

                toList || tagWrap.valueOf(key)?.contains(s) == true
            }

        }

        // Returns the first matching key in the map's iteration order; with no match it falls
        // through to defaultVal.
        hashMap?.keys?.apply {
            return if (isNotEmpty()) first() else defaultVal
        }

        return defaultVal
    }

    /**
     * Only Branded items keep their own unit, with "g" when it is absent; all other types report
     * grams.
     */
    fun servingUnit(): String {
        return if (dataType == "Branded") {
            UnitUtils.unitToString(unit = servingSizeUnit ?: "g")
        } else {
            UnitUtils.unitToString(unit = "g")
        }
    }

    /**
     * Reads value as an amount per 100 g and scales it to gramWeight grams.
     */
    fun perGramWeight(value: Double, gramWeight: Double): Double {
        return ((value * gramWeight) / 100)
    }
}
