/*
 * Defines the contract shared by every kind of food: identity, display text, ingredients,
 * preparation steps and serving handling. getMacros defaults to getServing(), so macros follow the
 * saved serving unless a serving is passed in.
 */
package com.seltafen.repository.data

import android.os.Parcelable

interface Food : Parcelable {
    fun id(): String
    fun fdcId(): String?
    fun getName(): String?
    fun getDescription(): String?
    fun getPicUrl(): String?
    fun getCookingDuration(): Long?
    fun ingredients(): List<Ingredients>?
    fun ingredientsV2(): List<IngredientsV2>? = null
    fun stepsToPrepare(): List<String>?
    fun getDocumentList(): List<Document>?
    fun getServingOptions(): List<Serving>?
    fun getServing(category: String? = null): Serving
    /**
     * Only implementers that override this report themselves as view-only.
     */
    fun isViewOnlyFood(): Boolean = false
    /**
     * hasOtherServings compares this string with FoodType values.
     */
    fun getType(): String?
    fun getBaseServing(category: String? = null): Serving?
    fun getMacros(serving: Serving = getServing()) :Macros?
    fun saveServing(serving: Serving, category: String? = null)
    fun getServingUnit() : String
}
