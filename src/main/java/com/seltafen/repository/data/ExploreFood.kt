/*
 * ExploreFood is a read-only food or recipe entry that implements Food over fixed fields, and it
 * ignores or discards any serving the caller picks. Name and description lookups pick a
 * translation by the device language and fall back to the plain fields. Both serving getters build
 * a Serving from the single serving key, size and macros, and toUserFoodObject combines them into
 * a UserFoodItem. The object crosses process or screen boundaries through a hand-written Parcel
 * format, so writeToParcel and CREATOR.createFromParcel must read and write the same fields in the
 * same order.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.seltafen.repository.components.mapFoodTypes
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.UserRepository
import java.util.Locale

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor
 * alongside the full one used by createFromParcel.
 */
@Keep
class ExploreFood(
    var id: String? = null,
    var ref_name: String? = null,
    var dtype: String? = null,
    var eDescription: String? = null,
    var descriptionLocales: Map<String, String>? = null,
    var displayName: String? = null,
    var displayNameLocales: Map<String, String>? = null,
    var duration: Long? = null,
    var ingredients: List<Ingredients> = emptyList(),
    var ingredientsV2: List<IngredientsV2> = emptyList(),
    var document: List<Document>? = emptyList(),
    var macro: Macros? = null,
    var serving: String = "",
    var servingSize: Double = 0.0,
    var eServingUnit: String = "",
    var servingType: String = "",
    var steps: List<String>? = null,
    var thumbnail: String? = "",
    var steps_locales: Map<String, List<String>>? = null,
    var quantity: Double? = null
) : Food {

    override fun id(): String {
        return id ?: ""
    }

    override fun fdcId(): String {
        return ""
    }

    override fun getType(): String {
        // A null dtype is reported as the recipe type rather than as an empty string.
        return dtype ?: FoodType.RECIPE.value
    }

    /**
     * Only the language part of the locale is matched, so "en-GB" and "en-US" both look up key
     * "en". For example, with displayNameLocales = {"de": "Apfel"}, a German device gets "Apfel"
     * and an English device falls back to displayName, or "" if that is null too.
     */
    override fun getName(): String {
        val currentLocale = Locale.getDefault().language
        if (displayNameLocales == null) {
            return displayName ?: ""

        }
        var name = displayNameLocales?.get(currentLocale)
        if (name == null) {
            name = displayName ?: ""
        }
        return name
    }

    /**
     * Unlike getName, this can return null when neither a translation nor eDescription exists.
     */
    override fun getDescription(): String? {
        val currentLocale = Locale.getDefault().language
        return descriptionLocales?.get(currentLocale) ?: eDescription
    }

    override fun getCookingDuration(): Long? {
        return duration
    }

    override fun getPicUrl(): String? {
        return thumbnail
    }

    override fun isViewOnlyFood(): Boolean {
        return true
    }

    /**
     * The label comes from the serving tag table keyed by the raw serving string, or the raw
     * string itself when no tag or value is found. The category argument is ignored, and a null
     * quantity counts as 1.0.
     */
    override fun getServing(category: String?): Serving {
        return Serving(
            serving,
            TagsRepository.getTagWrap(TAGS.SERVING.value)?.valueOf(serving) ?: serving,
            servingSize,
            quantity ?: 1.0,
            macro ?: Macros(),
            ConsumptionType.SERVING.value
        )
    }

    /**
     * Same as getServing but always with quantity 1.0, giving the unscaled reference serving.
     */
    override fun getBaseServing(category: String?): Serving {
        return Serving(
            serving,
            TagsRepository.getTagWrap(TAGS.SERVING.value)?.valueOf(serving) ?: serving,
            servingSize,
            1.0,
            macro ?: Macros(),
            ConsumptionType.SERVING.value
        )
    }

    override fun saveServing(serving: Serving, category: String?) {
        // no - op
    }

    override fun getServingUnit(): String {
        return eServingUnit
    }

    override fun getMacros(serving: Serving): Macros {
        return macro ?: Macros()
    }

    override fun ingredients(): List<Ingredients> {
        return ingredients
    }

    override fun ingredientsV2(): List<IngredientsV2> {
        return ingredientsV2
    }

    /**
     * Returns null rather than an empty list, so callers cannot offer alternative servings for
     * this type.
     */
    override fun getServingOptions(): List<Serving>? {
        return null
    }

    override fun stepsToPrepare(): List<String>? {
        return steps
    }

    override fun getDocumentList(): List<Document>? {
        return document
    }

    /**
     * Null when no user is signed in, so callers must treat null separately from false.
     */
    val isLock: Boolean?
        get() = UserRepository.currentUser?.isExploreLocked()

    /**
     * Builds a UserFoodItem at a fixed quantity of 1.0, whatever the quantity field holds. Its id
     * and label come from the serving built above, with "serving" as the id fallback. Its category
     * is derived from the serving unit by mapFoodTypes.
     */
    fun toUserFoodObject(): UserFoodItem {
        val t = UserFoodItem(
            getName(),
            ref_name ?: "",
            getBaseServing().id ?: "serving",
            getBaseServing().id,
            getServingUnit(),
            getMacros(),
            getType(),
            picUrl = getPicUrl() ?: "",
            quantity = 1.0,
            servingLabel = getServing().label ?: "",
            servingId = getServing().id ?: "",
            category = mapFoodTypes(getServingUnit())
        )
        // The base serving size goes to servingSize and the current serving's size to
        // consumedServingSize, and either becomes 0.0 when missing.
        t.servingSize = getBaseServing().servingSize ?: 0.0
        t.consumedServingSize = getServing().servingSize ?: 0.0
        return t
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nullable values are prefixed by an int flag, 0 for null and 1 for present, and maps and
     * lists then by their entry count. For example, displayNameLocales = {"en": "Soup"} writes 1,
     * 1, "en", "Soup". Any change here must be mirrored in createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(ref_name)
        out.writeString(dtype)
        out.writeString(eDescription)
        if (descriptionLocales == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(descriptionLocales!!.size)
            descriptionLocales!!.forEach { t, u ->
                out.writeString(t)
                out.writeString(u)
            }
        }
        out.writeString(displayName)
        if (displayNameLocales == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(displayNameLocales!!.size)
            displayNameLocales!!.forEach { t, u ->
                out.writeString(t)
                out.writeString(u)
            }
        }
        if (duration == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(duration!!)
        }
        // ingredients and ingredientsV2 are non-null, so only the size is written, with no
        // presence flag.
        out.writeInt(ingredients.size)
        ingredients.forEach {
            it.writeToParcel(out, flags)
        }
        out.writeInt(ingredientsV2.size)
        ingredientsV2.forEach {
            it.writeToParcel(out, flags)
        }
        if (document == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(document!!.size)
            document!!.forEach {
                it.writeToParcel(out, flags)
            }
        }
        if (macro == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // Each nested item writes itself with its own Parcelable code, so its matching CREATOR
            // must consume exactly what it wrote.
            macro?.writeToParcel(out, flags)
        }
        out.writeString(serving)
        out.writeDouble(servingSize)
        out.writeString(eServingUnit)
        out.writeString(servingType)
        // writeStringList accepts a null list and createStringArrayList reads it back as null, so
        // steps needs no separate flag.
        out.writeStringList(steps)
        out.writeString(thumbnail)
        if (steps_locales == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(steps_locales!!.size)
            steps_locales!!.forEach { t, u ->
                out.writeString(t)
                out.writeStringList(u)
            }
        }
        if (quantity == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(quantity!!)
        }
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android's Parcelable
     * lookup requires.
     */
    companion object CREATOR : Parcelable.Creator<ExploreFood> {

        // Nullable maps and lists are written as a presence flag followed by their size.
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): ExploreFood {
            val id = parcel.readString()
            val refName = parcel.readString()
            val dType = parcel.readString()
            val eDescription = parcel.readString()
            val hasDescriptionLocales = parcel.readInt()
            val descriptionLocales =
                if (hasDescriptionLocales == 0) null else LinkedHashMap<String?, String?>().apply {
                    repeat(parcel.readInt()) {
                        this[parcel.readString()] = parcel.readString()
                    }
                }
            val displayName = parcel.readString()
            val hasDisplayNameLocales = parcel.readInt()
            val displayNameLocales =
                if (hasDisplayNameLocales == 0) null else LinkedHashMap<String?, String?>().apply {
                    repeat(parcel.readInt()) {
                        this[parcel.readString()] = parcel.readString()
                    }
                }
            // Despite its name, this is the 0/1 presence flag, not a size.
            val durationSize = parcel.readInt()
            val duration =
                if (durationSize == 0) null else parcel.readLong()
            val ingredientSize = parcel.readInt()
            val ingredients = mutableListOf<Ingredients>().apply {
                repeat(ingredientSize) {
                    this.add(Ingredients.CREATOR.createFromParcel(parcel))
                }
            }
            val ingredientsV2Size = parcel.readInt()
            val ingredientsV2 = mutableListOf<IngredientsV2>().apply {
                repeat(ingredientsV2Size) {
                    this.add(IngredientsV2.CREATOR.createFromParcel(parcel))
                }
            }
            val hasDocument = parcel.readInt()
            val document = if (hasDocument == 0) null else ArrayList<Document>().apply {
                repeat(parcel.readInt()) {
                    this.add(Document.CREATOR.createFromParcel(parcel))
                }
            }
            // Again a presence flag; when it is 1, Macros reads its own fields next.
            val macroSize = parcel.readInt()
            val macro = if (macroSize == 0) null else Macros.CREATOR.createFromParcel(parcel)
            val serving = parcel.readString()
            val servingSize = parcel.readDouble()
            val eServingUnit = parcel.readString()
            val servingType = parcel.readString()
            // This pairs with writeStringList and yields null when steps was null.
            val steps = parcel.createStringArrayList()
            val thumbnail = parcel.readString()
            val hasStepsLocales = parcel.readInt()
            val stepsLocales =
                if (hasStepsLocales == 0) null else LinkedHashMap<String?, ArrayList<String>?>().apply {
                    repeat(parcel.readInt()) {
                        this[parcel.readString()] = parcel.createStringArrayList()
                    }
                }
            // A flag of 1 means the quantity double follows.
            val qSize = parcel.readInt()
            val q = if (qSize == 0) null else parcel.readDouble()
            // The !! on serving, eServingUnit and servingType rely on those strings having been
            // written from non-null fields. The unchecked casts drop the nullable key and value
            // types from the maps read above.
            return ExploreFood(
                id,
                refName,
                dType,
                eDescription,
                descriptionLocales as Map<String, String>?,
                displayName,
                displayNameLocales as Map<String, String>?,
                duration,
                ingredients,
                ingredientsV2,
                document,
                macro,
                serving!!,
                servingSize,
                eServingUnit!!,
                servingType!!,
                steps,
                thumbnail,
                stepsLocales as Map<String, List<String>>?,
                q
            )
        }

        /**
         * Required by Parcelable.Creator to build typed arrays for Parcel array reads.
         */
        override fun newArray(size: Int): Array<ExploreFood?> {
            return arrayOfNulls(size)
        }

    }
}
