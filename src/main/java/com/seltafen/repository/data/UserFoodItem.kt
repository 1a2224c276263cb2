/*
 * Holds one food entry that Firestore maps by its @PropertyName keys and that Android passes
 * between components as a Parcelable. In each synonym pair the second constructor name defaults to
 * the first, and the property is initialised from the second, so passing either name works and
 * passing both lets the second win. Every constructor parameter has a default, which gives both
 * the Firestore mapper and CREATOR a no-argument instance to fill. It is a plain class, so
 * equality is by reference.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.PropertyName

/**
 * A food in the user's foodItems collection: the base serving it was created with and the serving
 * the user last consumed. Callers name some constructor arguments differently, so synonyms share a
 * property: imageUrl/picUrl, consumedServingQuantity/quantity, consumedServingLabel/servingLabel,
 * servingID/servingId (the consumed serving id) and servingUnit/category.
 */
class UserFoodItem(
    name: String = "",
    refName: String = "",
    serving: String = "serving",
    baseServingId: String? = null,
    servingType: String = "",
    macros: Macros? = null,
    type: String = FoodType.MANUAL.value,
    imageUrl: String = "",
    picUrl: String = imageUrl,
    consumedServingQuantity: Double = 1.0,
    quantity: Double = consumedServingQuantity,
    consumedServingLabel: String = "",
    servingLabel: String = consumedServingLabel,
    servingID: String? = null,
    servingId: String? = servingID,
    servingUnit: String = "",
    category: String = servingUnit,
    description: String? = null
) : Parcelable {
    @get:PropertyName("title") @set:PropertyName("title") var displayName: String = name
    @get:PropertyName("ref_name") @set:PropertyName("ref_name") var refName: String = refName
    @get:PropertyName("description") @set:PropertyName("description") var description: String? = description
    @get:PropertyName("type") @set:PropertyName("type") var type: String = type
    @get:PropertyName("fdcId") @set:PropertyName("fdcId") var fdcId: String? = null
    /**
     * Comes from picUrl, which defaults to imageUrl. UserFoodItem(imageUrl = "a") gives thumbnail
     * "a", and adding picUrl = "b" gives "b".
     */
    @get:PropertyName("thumbnail") @set:PropertyName("thumbnail") var thumbnail: String = picUrl
    @get:PropertyName("macros") @set:PropertyName("macros") var macros: Macros? = macros
    @get:PropertyName("serving") @set:PropertyName("serving") var serving: String = serving
    /**
     * Set from baseServingId, not from the constructor's servingId argument; that argument feeds
     * consumedServingId instead.
     */
    @get:PropertyName("serving_id") @set:PropertyName("serving_id") var servingId: String? = baseServingId
    /**
     * No constructor argument sets this or consumedServingSize, so both stay 0.0 until assigned or
     * read from a document.
     */
    @get:PropertyName("serving_size") @set:PropertyName("serving_size") var servingSize: Double = 0.0
    @get:PropertyName("serving_type") @set:PropertyName("serving_type") var servingType: String = servingType
    @get:PropertyName("serving_unit") @set:PropertyName("serving_unit") var servingUnit: String = category
    @get:PropertyName("quantity") @set:PropertyName("quantity") var quantity: Double = quantity
    @get:PropertyName("consumed_serving") @set:PropertyName("consumed_serving") var consumedServing: String = servingLabel
    @get:PropertyName("consumed_serving_id") @set:PropertyName("consumed_serving_id") var consumedServingId: String? = servingId
    @get:PropertyName("consumed_serving_size") @set:PropertyName("consumed_serving_size") var consumedServingSize: Double = 0.0
    /**
     * Starts at 1.0 on its own and is not tied to quantity or consumedServingQuantity.
     */
    @get:PropertyName("consumed_qty") @set:PropertyName("consumed_qty") var consumedQty: Double = 1.0
    @get:PropertyName("selected_type") @set:PropertyName("selected_type") var selectedType: String? = null
    @get:PropertyName("trainer_food_item") @set:PropertyName("trainer_food_item") var isTrainerFoodItem: Boolean? = null
    @get:PropertyName("last_category") @set:PropertyName("last_category") var lastCategory: String? = null
    @get:PropertyName("deleted") @set:PropertyName("deleted") var isDeleted: Boolean? = null

    /**
     * Field order is the parcel format; CREATOR reads the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayName)
        parcel.writeString(refName)
        parcel.writeString(description)
        parcel.writeString(type)
        parcel.writeString(fdcId)
        parcel.writeString(thumbnail)
        // writeParcelable records a null marker when macros is null, and readParcelable in CREATOR
        // gives null back for it.
        parcel.writeParcelable(macros, flags)
        parcel.writeString(serving)
        parcel.writeString(servingId)
        parcel.writeDouble(servingSize)
        parcel.writeString(servingType)
        parcel.writeString(servingUnit)
        parcel.writeDouble(quantity)
        parcel.writeString(consumedServing)
        parcel.writeString(consumedServingId)
        parcel.writeDouble(consumedServingSize)
        parcel.writeDouble(consumedQty)
        parcel.writeString(selectedType)
        // writeValue keeps the null of a Boolean?, which writeInt could not. CREATOR must read
        // this and isDeleted with readValue to match.
        parcel.writeValue(isTrainerFoodItem)
        parcel.writeString(lastCategory)
        parcel.writeValue(isDeleted)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserFoodItem> {
        override fun createFromParcel(parcel: Parcel): UserFoodItem {
            // The defaults of the no-argument instance are all overwritten below, in the same
            // order writeToParcel used.
            return UserFoodItem().apply {
                // readString is typed nullable, so here and below each non-null String property
                // falls back to an empty string.
                displayName = parcel.readString() ?: ""
                refName = parcel.readString() ?: ""
                description = parcel.readString()
                type = parcel.readString() ?: ""
                fdcId = parcel.readString()
                thumbnail = parcel.readString() ?: ""
                macros = parcel.readParcelable(Macros::class.java.classLoader)
                serving = parcel.readString() ?: ""
                servingId = parcel.readString()
                servingSize = parcel.readDouble()
                servingType = parcel.readString() ?: ""
                servingUnit = parcel.readString() ?: ""
                quantity = parcel.readDouble()
                consumedServing = parcel.readString() ?: ""
                consumedServingId = parcel.readString()
                consumedServingSize = parcel.readDouble()
                consumedQty = parcel.readDouble()
                selectedType = parcel.readString()
                isTrainerFoodItem = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
                lastCategory = parcel.readString()
                isDeleted = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
            }
        }

        override fun newArray(size: Int): Array<UserFoodItem?> {
            // Creates an empty array of the requested size for the Parcelable framework to fill.
            return arrayOfNulls(size)
        }
    }
}
