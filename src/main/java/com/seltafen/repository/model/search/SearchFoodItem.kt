/*
 * Holds one food or recipe search result read from JSON via Moshi and answers the app's Food
 * questions about it. Name, description and preparation steps come from a map keyed by the device
 * language, falling back to the plain fields. Serving values are built from the flat serving
 * fields plus a label lookup in TagsRepository. rectify turns totals into per-unit values by
 * dividing by quantity, and resetQuantity sets quantity afterwards. The item is parcelled by hand:
 * writeToParcel and CREATOR must handle the fields in the same order, and every nullable
 * non-string field is preceded by an int flag (0 for null, 1 for present).
 */
package com.seltafen.repository.model.search

import android.os.Parcel
import android.os.Parcelable

import com.seltafen.repository.components.TagWrap
import com.seltafen.repository.components.mapFoodTypes
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.data.Document
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.FoodType
import com.seltafen.repository.data.Ingredients
import com.seltafen.repository.data.IngredientsV2
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.Media
import com.seltafen.repository.data.Serving
import com.seltafen.repository.data.TAGS
import com.seltafen.repository.data.UserFoodItem
import com.seltafen.repository.data.divide
import com.squareup.moshi.Json

import java.util.Locale

data class SearchFoodItem(
    @Json(name = "type") var sourceType: String?,
    @Json(name = "media") val media: List<Media>?,
    @Json(name = "title") var title: String?,
    @Json(name = "title_locales") var title_locales: Map<String, String>?,
    @Json(name = "description") var desc: String?,
    @Json(name = "description_locales") var description_locales: Map<String, String>?,
    @Json(name = "duration") var duration: Long?,
    @Json(name = "ref_name") val refName: String?,
    @Json(name = "thumbnail") val thumbnail: String?,
    @Json(name = "serving") var tServing: String?,
    @Json(name = "serving_type") var tServingType: String?,
    @Json(name = "serving_unit") var tServingUnit: String?,
    @Json(name = "serving_size") var tServingSize: Double? = 0.0,
    @Json(name = "serving_options") val servingOption: List<ServingOption>?,
    @Json(name = "fdcId") val fdcId: String?,
    @Json(name = "id") var id: String?,
    @Json(name = "macros") var tMacros: Macros?,
    @Json(name = "calPercBreakDown") var tMacrosPercent: Macros?,
    @Json(name = "imgLowRes") val imgLowRes:Boolean?,
    @Json(name = "ingredients") var ingredients: List<Ingredients>?,
    @Json(name = "ingredientsv2") var ingredientsv2: List<IngredientsV2>?,
    @Json(name = "steps") var steps: List<String>?,
    @Json(name = "steps_locales") var steps_locales: Map<String, List<String>>?,
    @Json(name = "quantity") var quantity:Double? = null,
    @Json(name = "document") var document: List<Document>?):Food {

    // Only delegates to the Food default, so the result is whatever that default returns.
    override fun isViewOnlyFood(): Boolean {
        return super.isViewOnlyFood()
    }

    // Normalises the unit: "gm" becomes "g" and null becomes "g". Any other value, including an
    // empty string, is returned unchanged, so "ml" stays "ml".
    private fun serving() = if (tServingType == "gm") "g" else (tServingType ?: "g")

    // Prefers id, then fdcId, then an empty string, so an item with neither still returns a
    // non-null key.
    override fun id(): String {
        return id ?: (fdcId ?: "")
    }

    override fun fdcId(): String {
        return fdcId ?: ""
    }

    // A missing type is treated as a library food.
    override fun getType() = sourceType ?: FoodType.LIBRARY.value

    // Only the language part of the locale is used, so de_DE looks up "de". A non-null entry for
    // that language wins; otherwise title is used, and an empty string if that is null too.
    override fun getName(): String {
        val language = Locale.getDefault().language
        return if (title_locales != null && title_locales!![language] != null)
            title_locales!![language]?:""
        else title ?: ""
    }

    // Same language lookup as getName, but this returns null when neither the localized entry nor
    // desc is present.
    override fun getDescription(): String? {
        val language = Locale.getDefault().language
        return if (description_locales != null && description_locales!![language] != null)
            description_locales!![language]
        else
            this.desc
    }

    override fun getCookingDuration() = duration

    override fun getPicUrl() = thumbnail

    // The category is ignored, so this always equals getBaseServing, which toUserFoodItem relies
    // on for its consumed fields.
    override fun getServing(category: String?): Serving {
        return getBaseServing()
    }

    override fun getBaseServing(category: String?): Serving {
        // A fixed id is used when the item carries no serving id.
        val servingID = tServing ?: "ebba5d00-2e36-4c70-b294-6369d1c9eb0a"
         val tagWrap: TagWrap? =
            TagsRepository.getTagWrap(TAGS.SERVING.value)
        // The label is looked up through the serving tag map and falls back to the raw id when
        // there is no map or no entry. Quantity defaults to 1.0 and the macros to an empty Macros.
        return Serving(servingID,tagWrap?.valueOf(servingID) ?: servingID,tServingSize,quantity?: 1.0, tMacros ?: Macros())
    }

    override fun getServingUnit() = serving()

    // Options carry only id, label and size, with no quantity or macros. A null servingOption
    // gives an empty list rather than null.
    override fun getServingOptions(): List<Serving> {
        val servings = ArrayList<Serving>()
        servingOption?.let {
            for (option in it) {
                servings.add(Serving(option.id, option.label, option.servingSize))
            }
        }
        return servings
    }

    // The serving argument is ignored, so every serving reports the same whole-item macros.
    override fun getMacros(serving: Serving) = tMacros ?: Macros()

    /**
     * remap to UserFoodItem class used by application
     */
    fun toUserFoodObject(): UserFoodItem {
        // Each getBaseServing and getServing call goes through TagsRepository again. Because
        // getServing returns the base serving, the consumed label and id match the base serving,
        // and the consumed quantity is fixed at 1.0.
        val userFoodItem = UserFoodItem(
            refName ?: "",
            getName(),
            getBaseServing().id ?: "serving",
            getBaseServing().id ?: "serving",
            getServingUnit(),
            getMacros(),
            getType(),
            imageUrl = getPicUrl() ?: "",
            consumedServingQuantity = 1.0,
            consumedServingLabel = getServing().label ?: "",
            servingID = getServing().id ?: "",
            servingUnit = mapFoodTypes(getServingUnit())
        )
        // fdcId, servingSize and consumedServingSize are assigned after construction rather than
        // passed to the constructor.
        userFoodItem.fdcId = fdcId ?: ""
        // Both sizes come from tServingSize, so they are equal, and 0.0 when it is null.
        userFoodItem.servingSize = getBaseServing().servingSize ?: 0.0
        userFoodItem.consumedServingSize = getServing().servingSize ?: 0.0
        return userFoodItem
    }

    override fun ingredients(): List<Ingredients>? {
        return ingredients
    }

    override fun ingredientsV2(): List<IngredientsV2>? {
        return ingredientsv2
    }

    // Uses the same language lookup as getDescription. It returns null when there are no localized
    // steps for the language and steps is null.
    override fun stepsToPrepare(): List<String>? {
        val language = Locale.getDefault().language
        return if (steps_locales != null && steps_locales!![language] != null)
            steps_locales!![language]
        else
            steps
    }

    // Example: tServingSize 300 with quantity 3 becomes 100, and each macro is divided by 3.
    // quantity is not changed, so a second call divides again. A quantity of 0 gives Infinity or
    // NaN under Double division.
    fun rectify() {
        this.tServingSize = (tServingSize ?: 0.0)/(quantity ?: 1.0)
        this.tMacros = tMacros?.divide(quantity ?: 1.0)
        // With no serving type, the size is zeroed after the division, whatever the division
        // produced.
        if(tServingType.isNullOrEmpty())
            tServingSize = 0.0
    }

    // Usually called after rectify to record the quantity now in use; the default is 1.0.
    fun resetQuantity(q:Double = 1.0) {
        quantity = q
    }

    override fun getDocumentList(): List<Document>? {
        return document
    }

    // Empty body, so servings chosen for this item are not stored on it.
    override fun saveServing(serving: Serving, category: String?) {

    }

    override fun describeContents(): Int {
        return 0
    }

    // writeString and writeStringList encode null on their own, so strings get no flag. Lists and
    // maps write a flag, then the size, then each element or key/value pair in iteration order.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sourceType)
        if (media == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(media.size)
            media.forEach {
                it.writeToParcel(parcel,flags)
            }
        }
        parcel.writeString(title)
        if (title_locales == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(title_locales!!.size)
            title_locales!!.forEach { (key, value) ->
                parcel.writeString(key)
                parcel.writeString(value)
            }
        }
        parcel.writeString(desc)
        if (description_locales == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(description_locales!!.size)
            description_locales!!.forEach { (key, value) ->
                parcel.writeString(key)
                parcel.writeString(value)
            }
        }
        if (duration == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeLong(duration!!)
        }
        parcel.writeString(refName)
        parcel.writeString(thumbnail)
        parcel.writeString(tServing)
        parcel.writeString(tServingType)
        parcel.writeString(tServingUnit)
        if (tServingSize == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeDouble(tServingSize!!)
        }
        if (servingOption == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(servingOption.size)
            servingOption.forEach {
                it.writeToParcel(parcel,flags)
            }
        }
        parcel.writeString(fdcId)
        parcel.writeString(id)
        if (tMacros == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            tMacros!!.writeToParcel(parcel,flags)
        }
        if (tMacrosPercent == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            tMacrosPercent!!.writeToParcel(parcel,flags)
        }
        if (imgLowRes == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            // The Boolean is written as an int after its presence flag, so a present false is
            // written as 1 then 0.
            parcel.writeInt(if (imgLowRes) 1 else 0)
        }
        if (ingredients == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(ingredients!!.size)
            ingredients!!.forEach {
                it.writeToParcel(parcel,flags)
            }
        }
        if (ingredientsv2 == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(ingredientsv2!!.size)
            ingredientsv2!!.forEach {
                it.writeToParcel(parcel,flags)
            }
        }
        // No presence flag here: createStringArrayList on the read side restores null by itself.
        parcel.writeStringList(steps)
        if (steps_locales == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(steps_locales!!.size)
            steps_locales!!.forEach { (key, value) ->
                parcel.writeString(key)
                parcel.writeStringList(value)
            }
        }
        if (quantity == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeDouble(quantity!!)
        }
        if (document == null) {
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(document!!.size)
            document!!.forEach {
                it.writeToParcel(parcel,flags)
            }
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup expects.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<SearchFoodItem> {
            // Needed for the casts that turn maps with nullable keys and values into the non-null
            // map types the constructor declares.
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): SearchFoodItem {
                // Reads happen in exactly the order writeToParcel wrote them, each presence flag
                // first. A single mismatch shifts every later read.
                return SearchFoodItem(
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        ArrayList<Media>(size).apply {
                            repeat(size) {
                                add(Media.CREATOR.createFromParcel(parcel))
                            }
                        } },
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        LinkedHashMap<String?, String?>(size).apply {
                            repeat(size) {
                                put(parcel.readString(),parcel.readString())
                            }
                        } as Map<String, String> },
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        LinkedHashMap<String?, String?>(size).apply {
                            repeat(size) {
                                put(parcel.readString(),parcel.readString())
                            }
                        } as Map<String, String> },
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        ArrayList<ServingOption>(size).apply {
                            repeat(size) {
                                add(ServingOption.CREATOR.createFromParcel(parcel))
                            }
                        } },
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else Macros.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Macros.CREATOR.createFromParcel(parcel),
                    if(parcel.readInt() == 0) null else parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        ArrayList<Ingredients>(size).apply {
                            repeat(size) {
                                add(Ingredients.CREATOR.createFromParcel(parcel))
                            }
                        } },
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        ArrayList<IngredientsV2>(size).apply {
                            repeat(size) {
                                add(IngredientsV2.CREATOR.createFromParcel(parcel))
                            }
                        } },
                    parcel.createStringArrayList(),
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        LinkedHashMap<String?, List<String>?>(size).apply {
                            repeat(size) {
                                put(parcel.readString(),parcel.createStringArrayList())
                            }
                        } as Map<String, List<String>> },
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        ArrayList<Document>(size).apply {
                            repeat(size) {
                                add(Document.CREATOR.createFromParcel(parcel))
                            }
                        } }
                )
            }

            // Returns an array of nulls of the requested size, as Parcelable.Creator requires.
            override fun newArray(size: Int): Array<SearchFoodItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
