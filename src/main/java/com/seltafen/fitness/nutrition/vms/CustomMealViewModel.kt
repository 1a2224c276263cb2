/*
 * Builds the form cells for creating or editing a custom food item, and turns the filled cells
 * back into a UserFoodItem to save. cells lays out the name, serving and macro fields, prefilled
 * from an existing item when one is given. mealData reads the cells back by matching each cell's
 * key to the same string resources, and uses getServingKey to map serving labels back to tag keys.
 * Both update methods go through mealData: one edits an existing wrap and returns the repository's
 * LiveData, and the other creates a new manual item under the current user and reports the save
 * through a callback.
 */
package com.seltafen.fitness.nutrition.vms

import android.app.Application
import android.text.InputType
import android.view.View

import androidx.lifecycle.LiveData

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.model.AddNewMealItems
import com.seltafen.fitness.nutrition.CustomMealHeaderCell
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericCells.UserInputCellSpinner
import com.seltafen.repository.components.UserFoodItemWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.components.serverUnit
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.UserFoodItemRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.FoodType
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.computeCalories
import com.seltafen.repository.data.UserFoodItem
import com.seltafen.repository.toberemoved.TAGS
import com.seltafen.repository.util.FirestoreUtils

class CustomMealViewModel(val app: Application) : BaseScopeViewModel(app) {
    fun cells(mealData: UserFoodItemWrap?): List<Cell> {
        // Each cell is inserted at its AddNewMealItems ordinal. ArrayList.add(index, element)
        // throws when the index is greater than the current size, so the ordinals must follow the
        // order of the add calls below.
        val cells = ArrayList<Cell>()
        val servingTagList = ArrayList<String>()
        // Spinner labels come from the serving tag's entries, each shown as its valueOf text, or
        // as the raw key when that is null. getServingKey reverses this mapping when the item is
        // saved.
        TagsRepository.getTagWrap(TAGS.SERVING.value)?.let {
            val set: Set<Map.Entry<String, Map<String, Any?>>>? =
                it.hashMap?.entries
            set?.forEach { entry ->
                servingTagList.add(it.valueOf(entry.key) ?: entry.key)
            }
        }
        servingTagList.sortWith(String.CASE_INSENSITIVE_ORDER)

        val servingUnitList = ArrayList<String>()
        servingUnitList.add("meal_weight".localUnit())
        servingUnitList.add("meal_volume".localUnit())

        //fields header
        cells.add(
            AddNewMealItems.NAME.ordinal,
            UserInputCell(
                app.getString(R.string.name),
                mealData?.foodItem?.displayName ?: "",
                "${app.getString(R.string.food)} ${app.getString(R.string.name)}",
                forceValidate = true
            )
        )

        //serving details
        cells.add(
            AddNewMealItems.SERVING_HEADER.ordinal,
            CustomMealHeaderCell(app.getString(R.string.servingTitle))
        )
        // A null mealData means a new item: the spinners get no selectedItem or initialValue, and
        // the size field gets no value.
        if (mealData == null) {
            cells.add(
                AddNewMealItems.SERVING_VALUE.ordinal,
                UserInputCellSpinner(app.getString(R.string.name), servingTagList)
            )
            cells.add(
                AddNewMealItems.SERVING_UNIT.ordinal,
                UserInputCellSpinner(
                    app.getString(R.string.unit),
                    servingUnitList
                )
            )
            cells.add(
                AddNewMealItems.SERVING_SIZE.ordinal,
                UserInputCell(
                    app.getString(R.string.size),
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    placeHolder = "-",
                    helperText = servingUnitList.getOrNull(0) ?: "g"
                )
            )
        } else {
            // Editing requires mealData to also be a Food, because getServing comes from that
            // type. The serving size is passed through localUnit for the item's servingUnit and
            // shown with format(2).
            val servingValue = (mealData as Food).getServing().toString()
            val servingSize = mealData.foodItem.servingSize.localUnit(
                mealData.foodItem.servingUnit
            ).format(2) ?: ""
            val servingUnit = mealData.foodItem.servingUnit.localUnit()
            cells.add(
                AddNewMealItems.SERVING_VALUE.ordinal,
                UserInputCellSpinner(
                    app.getString(R.string.name),
                    servingTagList,
                    selectedItem = servingValue,
                    initialValue = servingValue
                )
            )
            cells.add(
                AddNewMealItems.SERVING_UNIT.ordinal,
                UserInputCellSpinner(
                    app.getString(R.string.unit),
                    servingUnitList,
                    selectedItem = servingUnit,
                    initialValue = servingUnit
                )
            )
            cells.add(
                AddNewMealItems.SERVING_SIZE.ordinal,
                UserInputCell(
                    app.getString(R.string.size),
                    value = servingSize,
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                    placeHolder = "-",
                    helperText = servingUnit
                )
            )
        }

        //nutrition details
        cells.add(
            AddNewMealItems.NUTRITION_HEADER.ordinal,
            CustomMealHeaderCell(app.getString(R.string.nutrition))
        )

        //fields for nutrition details
        cells.add(
            AddNewMealItems.PROTEIN.ordinal,
            UserInputCell(
                app.getString(R.string.protein),
                value = mealData?.foodItem?.macros?.protein?.format(1) ?: "",
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                forceValidate = true,
                helperText = "g",
                placeHolder = "-"
            )
        )
        cells.add(
            AddNewMealItems.FAT.ordinal,
            UserInputCell(
                app.getString(R.string.fat),
                value = mealData?.foodItem?.macros?.fat?.format(1) ?: "",
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                forceValidate = true,
                helperText = "g",
                placeHolder = "-"
            )
        )
        cells.add(
            AddNewMealItems.CARBS.ordinal,
            UserInputCell(
                app.getString(R.string.carb),
                value = mealData?.foodItem?.macros?.carbs?.format(1) ?: "",
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                forceValidate = true,
                helperText = "g",
                isCalculationNeeded = true,
                placeHolder = "-"
            )
        )
        // Calories is the only macro field that is not force-validated, and mealData replaces
        // whatever is typed here with a computed value.
        cells.add(
            AddNewMealItems.CALORIES.ordinal,
            UserInputCell(
                app.getString(R.string.calories),
                value = mealData?.foodItem?.macros?.calories?.format(1) ?: "",
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                forceValidate = false,
                textAlignment = View.TEXT_ALIGNMENT_GRAVITY,
                helperText = "cals",
                placeHolder = "-"
            )
        )

        return cells
    }

    /**
     * Fills the given foodItem in place from the cells and returns that same object. A fresh
     * Macros replaces the old macros, so a macro field missing from the list ends at the Macros
     * default instead of keeping its earlier value.
     */
    private fun mealData(
        list: List<Cell>?, servingText: String, servingUnitText: String, foodItem: UserFoodItem
    ): UserFoodItem {
        val macros = Macros()
        list?.forEach { cell ->
            if (cell is UserInputCell && cell.value != null) {
                val key = cell.key
                // The serving spinner also uses the R.string.name key, so here the name field is
                // told apart from it only by the UserInputCell check above.
                if (key == app.getString(R.string.name)) {
                    foodItem.displayName = cell.value ?: ""
                } else if (key == app.getString(R.string.protein)) {
                    macros.protein = (cell.value ?: "").localeDouble()
                } else if (key == app.getString(R.string.carb)) {
                    macros.carbs = (cell.value ?: "").localeDouble()
                } else if (key == app.getString(R.string.fat)) {
                    macros.fat = (cell.value ?: "").localeDouble()
                } else if (key == app.getString(R.string.calories)) {
                    // The typed calories are ignored and computed from the macros instead. This
                    // works because cells places the calories field after protein, fat and carbs,
                    // so those three are already set when it is reached.
                    if (cell.value != null) {
                        macros.calories = macros.computeCalories()
                    }
                } else if (key == app.getString(R.string.size)) {
                    // The size is parsed, converted with serverUnit for servingUnitText, passed
                    // through format(2) and parsed again, so the stored value carries the same
                    // two-decimal formatting used for display.
                    foodItem.servingSize = (cell.value ?: "").localeDouble().serverUnit(
                        servingUnitText
                    ).format(2).localeDouble()
                }
            }

            if (cell is UserInputCellSpinner) {
                val key = cell.key
                if (key == app.getString(R.string.name)) {
                    // Spinner cells give no value here. Their selections arrive separately as
                    // servingText and servingUnitText, and the unit text fills both servingUnit
                    // and servingType.
                    foodItem.serving = getServingKey(servingText)
                } else if (key == app.getString(R.string.unit)) {
                    foodItem.servingUnit = servingUnitText
                    foodItem.servingType = servingUnitText
                }
            }
        }
        foodItem.macros = macros
        return foodItem
    }

    /*
    * it will find serving key from value
    * */
    private fun getServingKey(value: String): String {
        TagsRepository.getTagWrap(TAGS.SERVING.value)?.let {
            val set: Set<Map.Entry<String, Map<String, Any?>>>? =
                it.hashMap?.entries
            // Returns the first key whose valueOf text equals value. With no match, or no serving
            // tag, value comes back unchanged, which matches cells showing the raw key when
            // valueOf is null.
            set?.forEach { entry ->
                if (it.valueOf(entry.key) == value) {
                    return entry.key
                }
            }
        }

        return value
    }

    fun update(
        foodItemWrap: UserFoodItemWrap,
        list: List<Cell>?,
        servingText: String,
        servingUnitText: String
    ): LiveData<Resource<UserFoodItemWrap>> {
        // Writes the form into the wrap's existing foodItem, so the passed wrap changes before the
        // repository update runs. An empty refName is then filled from the display name.
        mealData(list, servingText, servingUnitText, foodItemWrap.foodItem)
        if (foodItemWrap.foodItem.refName.isEmpty()) {
            foodItemWrap.foodItem.refName = foodItemWrap.foodItem.displayName
        }
        return UserFoodItemRepository.update(foodItemWrap)
    }

    fun update(
        list: List<Cell>?, servingText: String, servingUnitText: String,
        callback: (UserFoodItemWrap, Boolean) -> Unit
    ): UserFoodItemWrap? {
        val foodItem = UserFoodItem()
        foodItem.type = FoodType.MANUAL.value
        val tempFoodItem = mealData(list, servingText, servingUnitText, foodItem)
        // servingKey holds the tag's valueOf text for the stored serving key, or null when the tag
        // or entry is missing.
        val servingKey = TagsRepository.getTagWrap(TAGS.SERVING.value)
            ?.valueOf(tempFoodItem.serving)
        // With no current user, or no food-items subcollection, the method returns null and
        // callback is never called.
        UserRepository.getCurrentUser()?.subCollection(UserWrap.SubCollections.FOOD_ITEMS)?.let {
            // The wrap gets the id "-1" and the path of a new document created in the user's
            // food-items subcollection.
            val foodWrap = UserFoodItemWrap(
                "-1",
                FirestoreUtils.toNewDoc(it).path,
                tempFoodItem,
                servingKey
            )
            foodWrap.saveServing(foodWrap.getBaseServing())
            if (foodWrap.foodItem.refName.isEmpty()) {
                foodWrap.foodItem.refName = foodWrap.foodItem.displayName
            }
            UserFoodItemRepository.update(foodWrap) { success ->
                callback(foodWrap, success)
            }
            // The wrap is returned at once, before the save finishes; callback later receives this
            // same wrap along with the success flag.
            return@update foodWrap
        }
        return null
    }
}
