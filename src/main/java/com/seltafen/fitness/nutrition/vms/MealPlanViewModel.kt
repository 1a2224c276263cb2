/*
 * Builds the flat cell list for a day's meal plan or supplement plan and keeps it in step with the
 * food logged for the selected day. cells and supplementCells switch-map a week's data into
 * header-to-items groups in uiCellsMap and observe each referenced recipe. postList then flattens
 * those groups into uiCells with a title, headers and OR separators, fills each cell from the
 * recipe cache, and posts the list to cellsLiveData. Both builders share meals, uiCellsMap and
 * cellsLiveData, so the latest emission from either one replaces the other's groups. The add and
 * remove methods edit the local day-wise copy, update the affected cell's flags and quantities,
 * and repost the list.
 */
package com.seltafen.fitness.nutrition.vms

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.nutrition.MealPlanHeaderCell
import com.seltafen.fitness.nutrition.MealPlanTitleCell
import com.seltafen.fitness.nutrition.OrSeparatorCell
import com.seltafen.fitness.nutrition.SupplementItemCell
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.DayWiseWrap
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.FoodRecipeRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.WeekRepository
import com.seltafen.repository.data.Alternatives
import com.seltafen.repository.data.ConsumptionType
import com.seltafen.repository.data.DayFoodItem
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.FoodItem
import com.seltafen.repository.data.Meals
import com.seltafen.repository.data.TAGS

import java.util.LinkedHashMap

/**
 * Inherits selectedDay, selectedDayWise, the local day-wise copy and recipesMediator from
 * BaseDayWiseViewModel.
 */
class MealPlanViewModel(val app: Application) : BaseDayWiseViewModel(app) {
    /**
     * The plan last read by either builder, shown in the title cell.
     */
    private var meals: Meals? = null
    private val cellsLiveData = MutableLiveData<List<Cell>>()
    /**
     * Keyed by group header. LinkedHashMap keeps insertion order, so postList emits the groups in
     * the order the plan lists them.
     */
    private val uiCellsMap = LinkedHashMap<MealPlanHeaderCell, List<Cell>>()
    /**
     * A single list that is cleared and refilled on every rebuild, then reposted.
     */
    private val uiCells = arrayListOf<Cell>()
    private var canAdd = false
    private val recipeObserver = RecipeObserver()

    private val dayWiseLiveData = MutableLiveData<DayWiseWrap>()
    fun dayWise(selectedDay: String): LiveData<DayWiseWrap> {
        this.selectedDay = selectedDay
        // Runs on every emission of the day's nutrition data. A failed result keeps the previous
        // selectedDayWise, but the local copy is still re-initialised and the list rebuilt before
        // the wrap is reposted.
        return Transformations.switchMap(DayWiseRepository.getNutritionByDay(selectedDay)) {
            if (it.isSuccessful()) {
                it.data()?.let { wrap -> selectedDayWise = wrap }
            }
            initDayWiseLocalCopy()
            postList()
            dayWiseLiveData.postValue(selectedDayWise)
            dayWiseLiveData
        }
    }

    fun cells(weekId: String, dayIndex: Int): LiveData<List<Cell>> = run {
        // The tag lookup runs once per call, outside switchMap, so later week emissions reuse the
        // same wrap for header titles.
        val tags = TagsRepository.getTagWrap(TAGS.MEAL_CATEGORIES.value)
        Transformations.switchMap(WeekRepository.get(weekId)) {
            it.data()?.getMeals(dayIndex)?.let { meals ->
                this.meals = meals
                uiCellsMap.clear()
                meals.groups?.forEach { mealGroup ->
                    val cells = arrayListOf<Cell>()
                    // An empty alternatives list yields no cells: let returns Unit rather than
                    // null, so the fallback branch runs only when alternatives is null.
                    mealGroup.foodItems?.forEach { fi ->
                        fi.alternatives?.let { altList ->
                            val size = altList.size
                            // For alternatives A1, A2 and A3, the cells get hasAlts true, true and
                            // false. addSeparators turns that into OR separators flagged true for
                            // A1-A2 and A2-A3, and false after A3.
                            altList.forEachIndexed { index, alternatives ->
                                alternatives.ref?.path?.let { path ->
                                    observeRecipe(path)
                                    val foodItem = FoodItem(null, alternatives.quantity, alternatives.ref)
                                    // The last alternative is not marked as having a following alternative
                                    val altParam = if (index == size - 1) null else alternatives
                                    cells.add(
                                        getCell(
                                            fi = foodItem,
                                            alt = altParam,
                                            category = mealGroup.type,
                                            ref = path
                                        )
                                    )
                                }
                            }
                        } ?: run {
                            fi.ref?.path?.let { path ->
                                observeRecipe(path)
                                cells.add(
                                    MealPlanViewModel@ getCell(
                                        fi = fi,
                                        alt = null,
                                        category = mealGroup.type,
                                        ref = path
                                    )
                                )
                            }
                        }
                    }
                    uiCellsMap[MealPlanHeaderCell(
                        tags?.valueOf(mealGroup.type),
                        mealGroup,
                        meals.groupsMeta?.get(mealGroup.type)
                    )
                    ] = cells
                    // Posted after every group, so observers may see the list grow one group at a
                    // time while the plan is read.
                    postList()
                }
            }
            cellsLiveData
        }
    }

    private fun observeRecipe(path: String) {
        // Every recipe source shares the one recipeObserver instance.
        recipesMediator.addSource(
            FoodRecipeRepository.get(path), recipeObserver
        )
    }

    private fun getCell(
        fi: FoodItem,
        alt: Alternatives?,
        category: String,
        ref: String
    ): FoodItemCell {
        // What is already logged for this ref in the same category decides whether the cell starts
        // as added and which quantity it offers.
        val localFoodCopy = localCopy()?.getFoodItemInCategory(category, ref)
        val isFoodItemAdded = isFoodItemAdded(fi, localFoodCopy)
        // An added item offers its logged quantity and a new one offers the plan quantity, each
        // falling back to 1.0. For example, a plan quantity of 2.0 with nothing logged gives 2.0.
        return FoodItemCell(
            path = ref,
            category = category,
            food = null,
            loggedItem = localFoodCopy,
            assignedFoodItem = fi,
            quantityToAdd = if (isFoodItemAdded) (localFoodCopy?.quantity)
                ?: 1.0 else (fi.quantity ?: 1.0),
            isAdded = isFoodItemAdded,
            hasAlts = (alt != null)
        )
    }

    private fun isFoodItemAdded(fi: FoodItem, localFoodCopy: DayFoodItem?): Boolean {
        val currentItemId = fi.ref?.id ?: ""
        val loggedItemId = localFoodCopy?.ref?.id ?: ""
        // Both ids must be present, because two missing ids would otherwise compare equal as empty
        // strings.
        return currentItemId.isNotEmpty() && loggedItemId.isNotEmpty() && currentItemId == loggedItemId
    }

    fun supplementCells(weekId: String, dayIndex: Int): LiveData<List<Cell>> {
        return Transformations.switchMap(WeekRepository.get(weekId)) { r ->
            r.data()?.getSupplements(dayIndex)?.let { supplements ->
                meals = supplements
                uiCellsMap.clear()
                // Unlike cells, the tag lookup here is repeated on every week emission.
                val tags = TagsRepository.getTagWrap(TAGS.SUPPLEMENT_CATEGORIES.value)
                supplements.groups?.forEach {
                    val cells = arrayListOf<Cell>()
                    it.supplements?.forEach { fi ->
                        fi.alternatives?.let { al ->
                            al.forEach { alt ->
                                if (alt.ref == null) {
                                    // The label targets the innermost forEach, so only this
                                    // alternative is skipped and the rest are still processed.
                                    return@forEach
                                }
                                alt.ref?.path?.let { path ->
                                    observeRecipe(path)
                                    cells.add(SupplementItemCell(fi, alt, null))
                                }

                            }
                        } ?: run {
                            // With no alternatives, only the recipe is observed here; the cell is
                            // added below.
                            fi.ref?.path?.let { path ->
                                observeRecipe(path)
                            }
                        }
                        // Added for every supplement, whether or not it had alternatives, with no
                        // alternative attached.
                        cells.add(SupplementItemCell(fi, null, null))
                    }
                    uiCellsMap[MealPlanHeaderCell(tags?.valueOf(it.type),
                        it,
                        supplements.groupsMeta?.get(it.type)
                    )] = cells
                }
                // Posted once after all groups, unlike the meal builder.
                postList()
            }
            cellsLiveData
        }
    }

    private fun postList() {
        // Rebuilt from scratch on each call, so repeated calls never accumulate duplicate cells.
        uiCells.clear()
        uiCells.add(MealPlanTitleCell(meals))
        uiCellsMap.forEach { map ->
            map.value.forEach {
                if (it is FoodItemCell) {
                    // Reads the recipe only from the cache; a recipe that is not loaded yet leaves
                    // food null until a later rebuild.
                    it.food = FoodRecipeRepository.getCachedData(it.path)
                    (it.food as? FoodRecipeWrap)?.categoryQtyMap?.run {
                        // Ensures the category has a serving entry, seeded from the default
                        // serving, before the cell's quantity is written into it.
                        if (this[it.category] == null) {
                            this[it.category] = it.food!!.getServing()
                        }

                        this[it.category]?.apply {
                            this.qty = it.quantityToAdd
                        }

                    }
                    // Only logged recipe cells carry over the logged unit type, with SERVING used
                    // when the log has none.
                    if (it.food is FoodRecipeWrap && it.loggedItem != null) {
                        it.food?.getServing(it.category)?.also { serving ->
                            val servingType =
                                it.loggedItem?.selectedType ?: ConsumptionType.SERVING.value
                            serving.selectedType = servingType
                        }
                    }
                } else if (it is SupplementItemCell) {
                    it.supplement.ref?.path?.let { path ->
                        val recipe = FoodRecipeRepository.getCachedData(path)
                        it.recipeWrap = recipe
                    }
                }
            }
            uiCells.add(map.key)
            uiCells.addAll(map.value)
            // Runs over the whole list after each group. Items already split by a separator are no
            // longer adjacent, so only the new group's items gain separators. Each run also
            // appends one trailing OrSeparatorCell(false), so every group ends with one.
            addSeparators()
        }
        cellsLiveData.postValue(uiCells)
    }

    // Inserts an OR separator between consecutive item cells
    private fun addSeparators() {
        // listIterator.add inserts after the element just returned, and the next call to next
        // still returns the following element, so an inserted separator is never revisited.
        val listIterator = uiCells.listIterator()
        while (listIterator.hasNext()) {
            val currentItem = listIterator.next()
            if ((currentItem is FoodItemCell || currentItem is SupplementItemCell) && listIterator.hasNext()) {
                // For food cells, the flag is the current cell's hasAlts. For supplement cells, it
                // is true only when both neighbours carry an alternative: a1, a2, then a plain
                // cell give true, then false.
                val nextIsFoodCell = uiCells[listIterator.nextIndex()] is FoodItemCell
                if (nextIsFoodCell)
                    listIterator.add(
                        OrSeparatorCell(
                            (currentItem as FoodItemCell).hasAlts
                        )
                    )
                else if (uiCells[listIterator.nextIndex()] is SupplementItemCell) {
                    listIterator.add(
                        OrSeparatorCell(
                            (currentItem as SupplementItemCell).alternative != null && (uiCells[listIterator.nextIndex()] as SupplementItemCell).alternative != null
                        )
                    )
                }
            }
        }
        uiCells.add(OrSeparatorCell(false))
    }

    fun addFoodItem(item: FoodItemCell) {

        // Does nothing until postList has copied the cached recipe into the cell.
        item.food?.let {
            addFood(food = it, quantity = item.quantityToAdd, category = item.category)
            item.isAdded = true
            // Re-read after adding, so the cell points at the entry the local copy now holds.
            item.loggedItem = localCopy()?.getFoodItemInCategory(item.category, item.path)
            postList()
        }
    }

    fun addFood(food: Food, quantity: Double, category: String) {
        localCopy()?.addFood(food, category, quantity = quantity)
    }

    fun removeFoodItem(food: Food, category: String) {
        uiCellsMap.forEach {
            it.value.forEach { cell ->
                if (cell is FoodItemCell) {
                    // The cell path is matched against the food id. The return exits the whole
                    // method, so only the first matching cell is removed.
                    if (cell.path == food.id() && cell.category == category) {
                        removeFoodItem(cell)
                        return
                    }
                }
            }
        }
    }

    fun removeFoodItem(foodItemCell: FoodItemCell) {

        foodItemCell.food?.let {
            localCopy()?.apply {
                if (it is FoodRecipeWrap) {
                    // Before deleting, restores the recipe's consumed quantity to the plan amount,
                    // or 1.0 when the plan has none.
                    it.recipe.consumedQty =
                        foodItemCell.assignedFoodItem?.quantity ?: 1.0
                }
                deleteFood(it.id(), foodItemCell.category)
                foodItemCell.isAdded = false

                // Puts the cell back in its unlogged state: plan quantity, SERVING type and no
                // logged entry.
                foodItemCell.quantityToAdd = foodItemCell.assignedFoodItem?.quantity ?: 1.0
                it.getServing(foodItemCell.category)?.selectedType = ConsumptionType.SERVING.value
                foodItemCell.loggedItem = null
            }
        }

        // Reposted even when the cell's food was never loaded.
        postList()
    }

    fun addFoodFromDetails(food: Food?, category: String?) {
        uiCellsMap.forEach {
            it.value.forEach { cell ->
                if (cell is FoodItemCell && cell.path == food?.id() && cell.category == category) {
                    // Captured before any removal, because removeFoodItem resets the selected type
                    // on the cell's food serving to SERVING.
                    val selectedType = food!!.getServing(category)?.selectedType
                    val servQty = food.getServing(category)?.qty ?: 1.0
                    // An already logged item is deleted first, so the re-add carries the quantity
                    // and type chosen in the details.
                    if (cell.isAdded) {
                        removeFoodItem(cell)
                    }
                    cell.isAdded = true
                    cell.quantityToAdd = servQty
                    cell.food?.getServing(category)?.selectedType = selectedType
                    addFood(food, servQty, cell.category)
                    cell.loggedItem = localCopy()?.getFoodItemInCategory(category, cell.path)
                }
            }
        }
        postList()
    }

    /**
     * Position of the cell's logged entry within its category in the local copy. It is -1 when the
     * copy or category is missing or the entry is not found.
     */
    fun getDayWiseIndex(cell: FoodItemCell) =
        localCopy()?.getCategory(cell.category)?.foodItems?.indexOf(cell.loggedItem) ?: -1

    /**
     * Any change in an observed recipe rebuilds the list so that cells pick up newly cached recipe
     * data.
     */
    override fun onRecipeChange(resource: Resource<FoodRecipeWrap>) {
        postList()
    }
}
