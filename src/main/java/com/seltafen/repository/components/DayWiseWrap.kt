/*
 * Wraps one day's nutrition record so its meals can be edited in memory, and exposes the record
 * itself as the data object along with an id and remote path. Food entries live in groups keyed by
 * a category type string. Each mutating call (addFood, updateFood, reset, deleteFood) finds or
 * creates the group, edits the matching item in place, then calls updateAllMacros so group
 * calories and the day's totals match the items. activeCategoryType is shared state that the
 * index-based delete reads, so it must be set first. deepCopy gives a copy whose groups, items and
 * macros are separate objects.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ConsumptionType
import com.seltafen.repository.data.DayFoodItem
import com.seltafen.repository.data.DayGroup
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.NutritionDayWise
import com.seltafen.repository.data.Serving
import com.seltafen.repository.data.add
import com.seltafen.repository.data.times
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.DocumentReference
import org.json.JSONObject

class DayWiseWrap(
    private val _id: String,
    private val _path: String,
    val dayWise: NutritionDayWise
) : Wrap {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any?> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return dayWise
    }

    /**
     * Must be assigned before deleteFood(index) is called, because reading a lateinit property
     * before assignment throws.
     */
    lateinit var activeCategoryType: String

    /**
     * Returns the first group whose type equals categoryType, or null when no group matches or
     * groups is null.
     */
    fun getCategory(categoryType: String): DayGroup? {
        return dayWise.groups?.filter {
            it.type == categoryType
        }?.getOrNull(0)
    }

    private fun createCategory(category: String): DayGroup {
        return DayGroup(0.0, mutableListOf(), category)
    }

    // Replaces any existing group of the same type with the given one
    private fun addCategory(group: DayGroup) {
        // Builds a new list without the same-type groups and appends the given group; if groups is
        // null the filter yields null and nothing is stored.
        dayWise.groups?.filter {
            it.type != group.type
        }?.also {
            val groups = ArrayList(it)
            groups.add(group)
            dayWise.groups = groups
        }
    }

    /**
     * Items are matched by comparing their document reference path with food.id(). The first match
     * wins, and null is returned if the category is absent.
     */
    fun getFoodItemInCategory(categoryType: String, food: Food): DayFoodItem? {
        val category: DayGroup = getCategory(categoryType) ?: return null
        return category.foodItems?.filter {
            it.ref?.path == food.id()
        }?.getOrNull(0)
    }

    /**
     * getOrNull makes an out-of-range index, including the default -1 from updateFood, return null
     * instead of throwing.
     */
    fun getFoodItemInCategory(categoryType: String, index: Int): DayFoodItem? {
        val category: DayGroup = getCategory(categoryType) ?: return null
        return category.foodItems?.getOrNull(index)
    }

    fun getFoodItemInCategory(categoryType: String, id: String): DayFoodItem? {
        val category: DayGroup = getCategory(categoryType) ?: return null
        return category.foodItems?.filter {
            it.ref?.path == id
        }?.getOrNull(0)
    }

    private fun createFoodItem(
        foodRef: String,
        qty: Double,
        macro: Macros,
        servingId: String,
        servingSize: Double,
        servingUnit: String = "",
        selectedType: String,
        servingName: String
    ): DayFoodItem {
        return DayFoodItem(
            macro,
            qty,
            FirestoreUtils.toDocRef(foodRef),
            servingName,
            servingId,
            servingSize,
            servingUnit,
            selectedType,
            servingUnit
        )
    }

    /**
     * Adds a serving of food to a category. The serving defaults to the food's serving for that
     * category, and the quantity defaults to that serving's quantity or 1.0. If the food is
     * already present, the serving sizes are summed instead of adding a second item.
     */
    fun addFood(
        food: Food,
        category: String,
        servingObj: Serving = food.getServing(category),
        quantity: Double = servingObj.qty ?: 1.0
    ) {

        // Missing serving fields fall back to "serving" and to the SERVING consumption type.
        val id = servingObj.id ?: "serving"
        val totalServingSize = servingObj.totalServingSize()
        val label = servingObj.label ?: "serving"
        val selectedType = servingObj.selectedType ?: ConsumptionType.SERVING.value
        val servingUnit = food.getServingUnit()

        var categoryObj = getCategory(category)
        if (categoryObj == null) {
            categoryObj = createCategory(category)
            addCategory(categoryObj)
        }
        var foodItem = getFoodItemInCategory(category, food)
        // Ensures the list exists so a new item can be appended below.
        if (categoryObj.foodItems == null) categoryObj.foodItems = mutableListOf()


        if (foodItem != null) {
            foodItem.servingSize = foodItem.servingSize + totalServingSize
            // Quantity is recomputed from the summed size: an existing 100 plus a 50 serving gives
            // 150, and 150 divided by a serving size of 50 gives quantity 3.0. When the summed
            // size is not positive, the quantities are added directly.
            if (foodItem.servingSize > 0.0) {
                foodItem.quantity = foodItem.servingSize / (servingObj.servingSize ?: 1.0)
            } else {
                foodItem.quantity = foodItem.quantity + quantity
            }
            foodItem.servingId = id
            foodItem.servingUnit = servingUnit
            foodItem.servingType = servingUnit
            foodItem.selectedType = selectedType
            foodItem.serving = label

            // Adds this serving's total macros onto the item's macros; an item whose macro is null
            // keeps null.
            foodItem.macro = foodItem.macro?.let {
                it.add(servingObj.totalMacros() ?: Macros())
            }

        } else {
            // A new item starts from an empty Macros() plus the serving's totals.
            foodItem = createFoodItem(
                food.id(),
                quantity,
                Macros().add(servingObj.totalMacros() ?: Macros()),
                id,
                totalServingSize,
                servingUnit,
                selectedType,
                label
            )
            categoryObj.foodItems?.add(foodItem)
        }

        // Recomputed after every change so group calories and day totals include this item.
        updateAllMacros()
    }

    /**
     * Replaces the serving of the item at index in the category and rescales the item's existing
     * macros by how much the serving changed. With the default index -1 no item is found, and only
     * the totals are recomputed.
     */
    fun updateFood(food: Food, category: String, serving: Serving, index: Int = -1) {
        var categoryObj = getCategory(category)
        if (categoryObj == null) {
            categoryObj = createCategory(category)
            addCategory(categoryObj)
        }
        val foodItem = getFoodItemInCategory(category, index)
        // Returns before the recompute when the group has no item list.
        if (categoryObj.foodItems == null) return

        foodItem?.also {
            // Snapshot of the old serving, taken before the fields below are overwritten, because
            // the scale factor needs the old size and quantity.
            val previousServing = Serving(
                foodItem.servingId,
                foodItem.serving,
                foodItem.servingSize,
                foodItem.quantity
            )
            it.quantity = serving.qty ?: 1.0
            it.servingId = serving.id ?: "serving"
            it.servingSize = serving.totalServingSize()
            it.servingUnit = food.getServingUnit()
            it.servingType = food.getServingUnit()
            it.selectedType = serving.selectedType ?: ConsumptionType.SERVING.value
            it.serving = serving.label ?: "serving"

            // Scale factor example: an old size of 100 and a new size of 200 gives 2.0. When the
            // old size was 0, quantities are compared instead, so a new quantity of 3 over an old
            // quantity of 1.5 also gives 2.0.
            val servingQty =
                if (previousServing.servingSize == 0.0) it.quantity / (previousServing.qty ?: 1.0)
                else it.servingSize / (previousServing.servingSize ?: 1.0)
            it.macro = it.macro?.times(servingQty)
        }

        updateAllMacros()
    }

    /**
     * Restores the item with the same reference path from a saved DayFoodItem, then recomputes
     * totals. Does nothing if the category, the saved path or the item is missing.
     */
    fun reset(dayFoodItem: DayFoodItem, categoryType: String) {
        val category: DayGroup = getCategory(categoryType) ?: return
        val ref = dayFoodItem.ref?.path ?: return
        val fi = category.foodItems?.firstOrNull { it.ref?.path == ref } ?: return
        // Copies the macros so the restored item and the saved one don't share a Macros object.
        fi.macro = dayFoodItem.macro?.copy()
        fi.servingSize = dayFoodItem.servingSize
        fi.serving = dayFoodItem.serving
        fi.selectedType = dayFoodItem.selectedType
        fi.servingUnit = dayFoodItem.servingUnit
        fi.servingType = dayFoodItem.servingUnit
        fi.servingId = dayFoodItem.servingId
        fi.quantity = dayFoodItem.quantity

        updateAllMacros()
    }

    fun deleteFood(index: Int) {
        val category: DayGroup? = getCategory(activeCategoryType)
        category?.also { dayGroup ->
            val food = getFoodItemInCategory(activeCategoryType, index)
            food?.also { dayFoodItem -> dayGroup.foodItems?.remove(dayFoodItem) }
        }
        updateAllMacros()
    }

    /**
     * The category defaults to activeCategoryType when it is set and to null otherwise. With null,
     * nothing is removed and totals are not recomputed.
     */
    fun deleteFood(id: String, categoryType: String? = if (::activeCategoryType.isInitialized) activeCategoryType else null) {
        categoryType?.also {
            val category: DayGroup? = getCategory(it)
            val food = getFoodItemInCategory(categoryType, id)
            category?.also { dayGroup ->
                food?.also { dayFoodItem -> dayGroup.foodItems?.remove(dayFoodItem) }
            }
            updateAllMacros()
        }
    }

    private fun updateFoodItemMacros(foodItem: DayFoodItem, macro: Macros) {
        foodItem.macro = macro.times(foodItem.quantity)
    }

    /**
     * Rebuilds totals from scratch. Each group's calories become the sum of its items' calories,
     * and the day macro sums calories, carbs, protein and fat across all groups. Items with a null
     * macro add nothing.
     */
    private fun updateAllMacros() {
        val dayWiseMacro = Macros()

        dayWise.groups?.forEach { dayGroup ->
            var calories = 0.0
            dayGroup.foodItems?.forEach {
                it.macro?.also {dayFoodMacro ->
                    calories += dayFoodMacro.calories
                    dayWiseMacro.calories += dayFoodMacro.calories
                    dayWiseMacro.carbs  += dayFoodMacro.carbs
                    dayWiseMacro.protein += dayFoodMacro.protein
                    dayWiseMacro.fat += dayFoodMacro.fat
                }
            }
            dayGroup.calories = calories
        }
        dayWise.macro = dayWiseMacro
    }

    /**
     * Copies the group and item lists and each Macros, so edits to the copy leave this instance's
     * items and totals untouched. The date, plan id and type are reused as they are.
     */
    fun deepCopy(): DayWiseWrap {
        val copyGroups = dayWise.groups?.toMutableList()?.map { group ->
            val copyFoodItems = group.foodItems?.toMutableList()?.map { it.copy(macro = it.macro?.copy()) }?.toMutableList()
            val copyGroup = group.copy(foodItems = copyFoodItems)
            return@map copyGroup
        }
        val copyNutritionDayWise =
            NutritionDayWise(dayWise.date, copyGroups, dayWise.macro?.copy(), dayWise.planId, dayWise.type)
        return DayWiseWrap(id,remotePath, copyNutritionDayWise)
    }

    companion object {
        /**
         * @param nutritionDayWiseId - Specify ID for nutrition document if you fetch it from data source.
         * Else leave blank.
         */
        fun make(nutritionDayWiseId: String): DayWiseWrap {
            // The remote path is built from the current user's day-wise subcollection and the
            // given id, falling back to an empty string when there is no current user.
            val id = UserRepository.currentUser?.documentOfCollection(
                UserWrap.SubCollections.DAYWISE,
                nutritionDayWiseId
            ) ?: ""

            // Starts with an empty NutritionDayWise; data for an existing id is not loaded here.
            val dataObj = NutritionDayWise()
            return DayWiseWrap(nutritionDayWiseId,id,dataObj)
        }

        /**
         * Delegates to DayWiseRepository to turn a path string into a document reference.
         */
        fun stringToRef(path: String): DocumentReference {
            return DayWiseRepository.stringToDocRef(path)
        }
    }
}
