/*
 * Loads food recipes stored under the current trainer's remote path and turns each Firestore
 * snapshot into a FoodRecipeWrap held in the inherited docsLiveData map. Each snapshot is mapped
 * to a Recipe and paired with its entry from the serving tag in TagsRepository. The result is then
 * published as a Resource.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData

import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.data.Recipe
import com.seltafen.repository.data.TAGS
import com.google.firebase.firestore.DocumentSnapshot

object FoodRecipeRepository : BaseFireStoreRepository<FoodRecipeWrap>() {

    /**
     * If TrainerRepository.trainer is null, the string template inserts the text "null", so the
     * path only makes sense once a trainer is loaded.
     */
    private fun foodRecipePath(recipeId: String): String =
        "${TrainerRepository.trainer?.remotePath}/foodRecipes/$recipeId"

    fun isFoodRecipe(remotePath: String): Boolean {
        remotePath.split("/").let {
            // For example, "a/b/foodRecipes/r9" has "foodRecipes" as its second-to-last segment,
            // so it is true. A path without any slash is false.
            return it.size > 1 && it[it.size - 2] == "foodRecipes"
        }
    }

    fun clearCategoryMapping() {
        // Clears the category quantity map in place on every successfully loaded recipe, without
        // setting a new LiveData value.
        docsLiveData.values.forEach {
            it.value?.let { rw ->
                if (rw.isSuccessful) rw.data?.categoryQtyMap?.clear()
            }
        }
    }

    fun getFromRecipeId(id: String): LiveData<Resource<FoodRecipeWrap>> {
        return get(foodRecipePath(id))
    }

    override fun list(remotePath: String): LiveData<Resource<List<FoodRecipeWrap>>> {
        TODO("Not yet implemented")
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        snapshot?.toObject(Recipe::class.java)?.let {
            // Null when the serving tag wrap is not available. The recipe is still published in
            // that case.
            val servingFood = TagsRepository.getTagWrap(TAGS.SERVING.value)?.valueOf(it.serving)
            //if both servingType and servingUnit are empty then reset the serving size
            if (it.servingType.isEmpty() && it.servingUnit.isEmpty()) {
                it.servingSize = 0.0
            }
            // Only paths already registered in docsLiveData are updated. A snapshot for any other
            // path is dropped.
            val data = docsLiveData[remotePath]
            data?.value =
                Resource(
                    FoodRecipeWrap(
                        snapshot.id,
                        remotePath,
                        it,
                        servingFood
                    )
                )
        }
    }
}
