/*
 * Recipe is mapped from Firestore through PropertyName and also moved between screens as a
 * hand-written Parcelable. The consumed fields are marked @Exclude, so Firestore never reads or
 * writes them, but they do travel through the Parcel. writeToParcel and createFromParcel must
 * handle fields in exactly the same order and with matching read and write calls. A field added to
 * the constructor therefore needs a write and a read in the same position, or every later field is
 * read back wrong.
 */
package com.seltafen.repository.data

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.repository.extension.localized
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * A recipe or supplement of the trainer's foodRecipes collection. The consumed fields hold the
 * serving the user picked; they are kept on the device only.
 */
class Recipe(
    @get:PropertyName("name") @set:PropertyName("name") var displayName: String? = null,
    @get:PropertyName("name_locales") @set:PropertyName("name_locales") var displayNameLocales: Map<String, String>? = null,
    @get:PropertyName("description") @set:PropertyName("description") var description: String? = null,
    @get:PropertyName("description_locales") @set:PropertyName("description_locales") var descriptionLocales: Map<String, String>? = null,
    @get:PropertyName("dtype") @set:PropertyName("dtype") var type: String = "",
    @get:PropertyName("fdcId") @set:PropertyName("fdcId") var fdcId: String = "",
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Long? = null,
    @get:PropertyName("thumbnail") @set:PropertyName("thumbnail") var thumbnail: String? = null,
    @get:PropertyName("macro") @set:PropertyName("macro") var macro: Macros? = null,
    @get:PropertyName("serving") @set:PropertyName("serving") var serving: String = "",
    @get:PropertyName("serving_size") @set:PropertyName("serving_size") var servingSize: Double = 0.0,
    @get:PropertyName("serving_unit") @set:PropertyName("serving_unit") var servingUnit: String = "",
    @get:PropertyName("serving_type") @set:PropertyName("serving_type") var servingType: String = "",
    @get:PropertyName("ingredients") @set:PropertyName("ingredients") var ingredients: List<Ingredients> = emptyList(),
    @get:PropertyName("ingredientsv2") @set:PropertyName("ingredientsv2") var ingredientsv2: List<IngredientsV2>? = null,
    @get:PropertyName("steps") @set:PropertyName("steps") var steps: List<String> = emptyList(),
    @get:PropertyName("document") @set:PropertyName("document") var document: List<Document> = emptyList(),
    @get:PropertyName("media") @set:PropertyName("media") var media: List<RecipesMedia> = emptyList(),
    @get:PropertyName("link") @set:PropertyName("link") var link: String? = null,
    @get:Exclude @set:Exclude var consumedServing: String = "",
    @get:Exclude @set:Exclude var consumedServingId: String? = null,
    @get:Exclude @set:Exclude var consumedServingSize: Double = 0.0,
    @get:Exclude @set:Exclude var consumedQty: Double = 1.0,
    @get:Exclude @set:Exclude var selectedType: String? = null
) : Parcelable {

    val displayNameLocalized: String?
        @Exclude get() = displayName?.localized(displayNameLocales)

    // Unlike displayNameLocalized, this never returns null: a missing description becomes an empty
    // string.
    val descriptionLocalized: String
        @Exclude get() = description?.localized(descriptionLocales) ?: ""

    /**
     * Read back in the same order by createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayName)
        // writeValue stores a type tag with the map, so readValue can restore either the map or
        // null.
        parcel.writeValue(displayNameLocales)
        parcel.writeString(description)
        parcel.writeValue(descriptionLocales)
        parcel.writeString(type)
        parcel.writeString(fdcId)
        // duration is a nullable Long, so writeValue is used to keep null distinct from 0.
        parcel.writeValue(duration)
        parcel.writeString(thumbnail)
        // A null macro is written as a null marker and comes back as null from readParcelable.
        parcel.writeParcelable(macro, flags)
        parcel.writeString(serving)
        parcel.writeDouble(servingSize)
        parcel.writeString(servingUnit)
        parcel.writeString(servingType)
        // Read back with createTypedArrayList(Ingredients.CREATOR); a null result falls back to an
        // empty list there.
        parcel.writeTypedList(ingredients)
        // A presence flag goes first. The reader reads the list only when the flag is true, so a
        // null ingredientsv2 writes nothing after the flag.
        parcel.writeValue(ingredientsv2 != null)
        ingredientsv2?.let { parcel.writeTypedList(it) }
        // Paired with createStringArrayList on the read side.
        parcel.writeStringList(steps)
        parcel.writeTypedList(document)
        // writeList writes each entry as a value, so the reader needs RecipesMedia's class loader
        // in readArrayList.
        parcel.writeList(media)
        parcel.writeString(link)
        // The consumed serving fields go last. They reach the next screen through the Parcel even
        // though Firestore never holds them.
        parcel.writeString(consumedServing)
        parcel.writeString(consumedServingId)
        parcel.writeDouble(consumedServingSize)
        parcel.writeDouble(consumedQty)
        parcel.writeString(selectedType)
    }

    // No file descriptors are written, so the content flags are 0.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR exposes it as the static CREATOR field that Android looks up to
    // rebuild a Recipe.
    companion object CREATOR : Parcelable.Creator<Recipe> {
        /**
         * The readValue results are cast to typed maps and lists, which the compiler cannot check.
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): Recipe {
            // The class loader readValue uses to rebuild the maps, the Long and the presence flag.
            val loader = Recipe::class.java.classLoader
            // Arguments are positional in constructor order, which is also the write order. A null
            // read for a non-null String field becomes an empty string.
            return Recipe(
                parcel.readString(),
                parcel.readValue(loader) as Map<String, String>?,
                parcel.readString(),
                parcel.readValue(loader) as Map<String, String>?,
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readValue(loader) as Long?,
                parcel.readString(),
                parcel.readParcelable(Macros::class.java.classLoader),
                parcel.readString() ?: "",
                parcel.readDouble(),
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.createTypedArrayList(Ingredients.CREATOR) ?: emptyList(),
                if (parcel.readValue(loader) == true) parcel.createTypedArrayList(IngredientsV2.CREATOR) else null,
                parcel.createStringArrayList() ?: emptyList(),
                parcel.createTypedArrayList(Document.CREATOR) ?: emptyList(),
                parcel.readArrayList(RecipesMedia::class.java.classLoader) as List<RecipesMedia>,
                parcel.readString(),
                parcel.readString() ?: "",
                parcel.readString(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString()
            )
        }

        /**
         * Lets Android create arrays of Recipe when unparceling an array.
         */
        override fun newArray(size: Int): Array<Recipe?> {
            return arrayOfNulls(size)
        }
    }
}
