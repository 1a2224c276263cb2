/*
 * Adapts a UserFoodItem to the Food interface and makes it Parcelable, reading most answers
 * straight from the item. saveServing writes the chosen serving into the item's consumed fields.
 * getServing later rebuilds a serving from those fields, scaling macros by consumed size over base
 * size, and falls back to getBaseServing until a serving has been saved. The parcel holds only id,
 * path, item and tag value, which must be written and read in the same order.
 */
package com.seltafen.repository.components

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.repository.data.ConsumptionType
import com.seltafen.repository.data.Document
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.Ingredients
import com.seltafen.repository.data.IngredientsV2
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.Serving
import com.seltafen.repository.data.UserFoodItem
import com.seltafen.repository.data.times
import java.util.HashMap
import org.json.JSONObject

class UserFoodItemWrap(
    private val _id: String,
    private val _path: String,
    val foodItem: UserFoodItem,
    val tagValue: String?
) :
    Food,
    Wrap, Parcelable {
    /**
     * Callers set these four lists after construction; they are not parcelled, so they are null in
     * a copy recreated from a Parcel.
     */
    var ingredients: List<Ingredients>? = null
    var ingredientsV2: List<IngredientsV2>? = null
    var steps: List<String>? = null
    var document: List<Document>? = null
    override fun getDocumentList(): List<Document>? {
        return document
    }

    /**
     * Returns the remote path, not _id.
     */
    override fun id(): String = getRemotePath()

    override fun fdcId() = foodItem.fdcId ?: ""

    override fun getType(): String {
        return foodItem.type
    }

    override fun getName(): String {
        return foodItem.displayName
    }

    override fun getDescription(): String? {
        return null
    }

    override fun getCookingDuration(): Long {
        return 0
    }

    override fun getServingOptions(): List<Serving>? {
        return null
    }

    override fun getPicUrl(): String {
        return foodItem.thumbnail
    }

    /**
     * A non-empty servingType takes precedence over servingUnit.
     */
    override fun getServingUnit(): String {
        return if (foodItem.servingType.isEmpty()) {
            foodItem.servingUnit
        } else {
            foodItem.servingType
        }
    }

    /**
     * The serving argument is ignored, so the base macros are returned whatever serving is passed.
     */
    override fun getMacros(serving: Serving): Macros {
        return foodItem.macros ?: Macros()
    }

    override fun getServing(category: String?): Serving {
        val servingInput = if (foodItem.consumedServing.isNotEmpty()) {
            // Example: servingSize 30 and consumedServingSize 60 give a factor of 2, so macros are
            // doubled; a zero servingSize divides by 1, and a zero quotient becomes a factor of 1.
            val quantity = foodItem.consumedServingSize / (if (foodItem.servingSize == 0.0) 1.0 else foodItem.servingSize)
            val consumedFactor = if (quantity == 0.0) 1.0 else quantity
            Serving(
                foodItem.consumedServingId,
                foodItem.consumedServing, foodItem.consumedServingSize, foodItem.consumedQty,
                (foodItem.macros ?: Macros()).times(consumedFactor),
                foodItem.selectedType ?: ConsumptionType.SERVING.value
            )
        } else {
            getBaseServing()
        }
        return servingInput
    }

    override fun getBaseServing(category: String?): Serving {
        // A non-null tagValue replaces the item's own serving label.
        return Serving(
            foodItem.servingId,
            tagValue ?: foodItem.serving,
            foodItem.servingSize,
            foodItem.quantity,
            foodItem.macros ?: Macros(), foodItem.selectedType ?: ConsumptionType.SERVING.value
        )
    }

    override fun saveServing(serving: Serving, category: String?) {
        foodItem.consumedServing = serving.label ?: "serving"
        foodItem.consumedServingId = serving.id ?: ""
        // Stores the total amount, size times quantity, so 30 × 2 saves 60; getServing divides
        // this by the base size to recover the macro factor.
        foodItem.consumedServingSize = (serving.servingSize ?: 0.0) * (serving.qty ?: 1.0)
        foodItem.consumedQty = serving.qty ?: 1.0
        foodItem.selectedType = serving.selectedType
    }

    override fun ingredients(): List<Ingredients>? {
        return ingredients
    }

    override fun ingredientsV2(): List<IngredientsV2>? {
        return ingredientsV2
    }

    override fun stepsToPrepare(): List<String>? {
        return steps
    }

    override fun getId(): String = _id

    override fun getRemotePath(): String = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any = foodItem
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The field order here must match the reads in createFromParcel.
        parcel.writeString(_id)
        parcel.writeString(_path)
        foodItem.writeToParcel(parcel, flags)
        parcel.writeString(tagValue)
    }

    companion object CREATOR : Parcelable.Creator<UserFoodItemWrap> {
        /**
         * The !! calls throw if a null id or path was written; the tag value may be null.
         */
        override fun createFromParcel(parcel: Parcel): UserFoodItemWrap = UserFoodItemWrap(
            parcel.readString()!!,
            parcel.readString()!!,
            UserFoodItem.CREATOR.createFromParcel(parcel),
            parcel.readString()
        )

        override fun newArray(size: Int): Array<UserFoodItemWrap?> = arrayOfNulls(size)
    }
}
