/*
 * Adapts a Recipe to both the Food and Wrap interfaces, so a recipe can be listed, sized and
 * logged like other foods. getServing checks three sources in order: a Serving saved per meal
 * category by saveServing, the consumed-serving fields stored on the recipe for FDC items, and
 * finally the recipe's base serving. getDayWiseServing checks the day-wise repository's local copy
 * before all of these. writeToParcel and CREATOR must keep the same field order for an instance to
 * survive parcelling.
 */
package com.seltafen.repository.components

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.data.ConsumptionType
import com.seltafen.repository.data.Document
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.FoodType
import com.seltafen.repository.data.Ingredients
import com.seltafen.repository.data.IngredientsV2
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.Recipe
import com.seltafen.repository.data.Serving
import com.seltafen.repository.data.divide
import com.seltafen.repository.data.times
import org.json.JSONObject

class FoodRecipeWrap(
    private val _id: String, private val _path: String, val recipe: Recipe, val tagValue:String?,
    // Serving saved per meal category
    val categoryQtyMap: HashMap<String, Serving> = hashMapOf()
) : Food, Wrap {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun isViewOnlyFood(): Boolean = super<Food>.isViewOnlyFood()

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any?> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return recipe
    }

    /**
     * Food identity is the remote path, not the _id passed to the constructor.
     */
    override fun id(): String {
        return remotePath
    }

    override fun fdcId(): String {
        return recipe.fdcId
    }

    /**
     * A null or empty recipe type falls back to the RECIPE food type value.
     */
    override fun getType(): String {
        return if (recipe.type.isNullOrEmpty())
            FoodType.RECIPE.value
        else
            recipe.type
    }

    override fun getName(): String {
        return recipe.displayNameLocalized ?: ""
    }

    override fun getDescription(): String {
        return recipe.descriptionLocalized
    }

    override fun getCookingDuration(): Long? {
        return recipe.duration
    }

    /**
     * An empty or blank thumbnail is reported as null, so callers never get an empty URL.
     */
    override fun getPicUrl(): String? {
        return if (recipe.thumbnail.isNullOrBlank()) null else recipe.thumbnail
    }

    override fun getServing(category: String?): Serving {
        category?.let {
            if (categoryQtyMap.containsKey(it)) {
                // The key is known to be present, so the elvis only matters when a null value was
                // stored, which can happen after unparcelling.
                return categoryQtyMap[it] ?: getBaseServing()
            }
        }
        // For an FDC item with a consumed serving id, the macros are scaled by consumed size over
        // base size: a base servingSize of 100 and a consumedServingSize of 50 give half the
        // macros. A non-positive base size leaves them unscaled.
        if (recipe.type == FoodType.FDC.value && !recipe.consumedServingId.isNullOrEmpty()) {
            return Serving(
                recipe.consumedServingId,
                recipe.consumedServing,
                recipe.consumedServingSize,
                recipe.consumedQty,
                (recipe.macro ?: Macros()).times(
                    if (recipe.servingSize > 0) recipe.consumedServingSize.div(
                        recipe.servingSize
                    ) else 1.0
                ),
                ConsumptionType.SERVING.value
            )
        } else {
            return getBaseServing(category)
        }
    }

    /**
     * If this food appears in the category of the local day-wise copy, its stored size and macros
     * are divided by the quantity to give per-unit values: servingSize 200 at quantity 2 becomes
     * 100. A zero quantity divides by 1 instead.
     */
    fun getDayWiseServing(category: String?): Serving {
        category?.let { category1 ->
            DayWiseRepository.dayWiseLocalCopy?.getFoodItemInCategory(category1, this)
                ?.let { foodItemInCategory ->
                    return Serving(
                        foodItemInCategory.servingId,
                        foodItemInCategory.serving,
                        foodItemInCategory.servingSize.div(foodItemInCategory.quantity.takeIf { it != 0.0 } ?: 1.0),
                        foodItemInCategory.quantity,
                        foodItemInCategory.macro?.divide(foodItemInCategory.quantity.takeIf { it != 0.0 } ?: 1.0)?: Macros(),
                        foodItemInCategory.selectedType
                    )
                }
        }
        return getServing(category)
    }

    /**
     * When tagValue is set, it replaces the label while the id stays recipe.serving; the category
     * is not used.
     */
    override fun getBaseServing(category: String?): Serving {
        return Serving(
            recipe.serving,
            tagValue ?: recipe.serving,
            recipe.servingSize,
            recipe.consumedQty,
            recipe.macro ?: Macros(),
            ConsumptionType.SERVING.value
        )
    }

    override fun getServingOptions(): MutableList<Serving>? {
        return null
    }

    override fun getServingUnit(): String {
        return recipe.servingUnit
    }

    /**
     * Macros scale linearly with the serving size over the recipe's base size: a size of 150
     * against a base of 100 gives 1.5 times the macros. A null size gives zero, and a non-positive
     * base returns the macros unscaled.
     */
    override fun getMacros(serving: Serving): Macros {
        if (recipe.servingSize > 0) {

            val qty = recipe.macro ?: Macros()
            return qty.times((serving.servingSize ?: 0.0) / recipe.servingSize)
        } else
            return recipe.macro ?: Macros()
    }

    /**
     * Besides storing the serving per category, this overwrites the recipe's consumed fields,
     * which getServing reads for FDC items. A null label, id, size or qty becomes "serving",
     * empty, 0.0 or 1.0.
     */
    override fun saveServing(serving: Serving, category: String?) {
        category?.let {
            categoryQtyMap[it] = serving
        }

        recipe.consumedServing = serving.label ?: "serving"
        recipe.consumedServingId = serving.id ?: ""
        recipe.consumedServingSize = serving.servingSize ?: 0.0
        recipe.consumedQty = serving.qty ?: 1.0
        recipe.selectedType = serving.selectedType
    }


    override fun ingredients(): List<Ingredients> {
        return recipe.ingredients
    }

    override fun ingredientsV2(): List<IngredientsV2>? {
        return recipe.ingredientsv2
    }

    override fun stepsToPrepare(): List<String> {
        return recipe.steps
    }

    override fun getDocumentList(): List<Document> {
        return recipe.document
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes in this order: id, path, recipe, tag, the map size, then each key followed by a
     * presence flag of 1 or 0 and the Serving when the flag is 1.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
        writeString(id)
        writeString(remotePath)
        recipe.writeToParcel(parcel, flags)
        writeString(tagValue)
        writeInt(categoryQtyMap.size)
        for ((key, value) in categoryQtyMap) {
            writeString(key)
            value?.let {
                writeInt(1)
                it.writeToParcel(parcel, flags)
            }?:writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<FoodRecipeWrap> {
        /**
         * The not-null assertions throw if the id or path was written as null. Entries read back
         * go into a nullable map, which is cast unchecked to the map type the constructor expects.
         */
        override fun createFromParcel(parcel: Parcel): FoodRecipeWrap = parcel.run {
            val id = readString()!!
            val path = readString()!!
            val recipe = Recipe.CREATOR.createFromParcel(parcel)
            val tagValue = readString()
            val categoryQtyMapSize = readInt()
            val qtyMap = HashMap<String?, Serving?>(categoryQtyMapSize)
            for(i in 0 until categoryQtyMapSize){
                val key = readString()
                val value = if(readInt() == 0) null else Serving.CREATOR.createFromParcel(parcel)
                qtyMap[key] = value
            }
            @Suppress("UNCHECKED_CAST")
            FoodRecipeWrap(id, path, recipe,tagValue,qtyMap as HashMap<String, Serving>)
        }

        override fun newArray(size: Int): Array<FoodRecipeWrap?> {
            return arrayOfNulls(size)
        }
    }
}
