/*
 * Builds the cell list for one nutrition day screen: meal category headers, the food items logged
 * under each, and a trailing add-category cell. listCells combines the week plan and the day's
 * logged nutrition through a DoubleTrigger, and on each emission rebuilds uiCellsMap, the ordered
 * header-to-items map the other methods share. makeCells fills that map and subscribes each logged
 * item's recipe or user food item on recipesMediator. When those load, onRecipeChange and
 * onFoodItemChange flatten the map again through postList into cellsLiveData.
 */
package com.seltafen.fitness.nutrition.vms

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import com.seltafen.fitness.nutrition.AddCategoryCell
import com.seltafen.fitness.nutrition.CategoryPickCell
import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.nutrition.TitleCell
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.BaseWrap
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.components.UserFoodItemWrap
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.FoodRecipeRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserFoodItemRepository
import com.seltafen.repository.core.WeekRepository
import com.seltafen.repository.data.DayFoodItem
import com.seltafen.repository.data.DayGroup
import com.seltafen.repository.data.TAGS

class NutritionDayViewModel(val app: Application) : BaseDayWiseViewModel(app) {
    /**
     * The one LiveData that every switchMap emission returns; postList pushes each rebuilt list
     * into it.
     */
    private val cellsLiveData = MutableLiveData<List<Cell>>()
    /**
     * Insertion order here is display order; listCells rebuilds it, and makeCells, getTitleCell
     * and postList read it.
     */
    private var uiCellsMap = linkedMapOf<TitleCell, List<FoodItemCell>>()
    private val uiCells = arrayListOf<Cell>()
    private val recipeObserver: RecipeObserver = RecipeObserver()
    private val userFoodItemObserver: FoodItemObserver = FoodItemObserver()
    private val addCategoryCell = AddCategoryCell()
    /**
     * Cells for the category picker: one per trainer category, keeping only enabled ones, sorted
     * by tag order.
     */
    fun mealCategoryCells(): MutableList<Cell> {
        val cells = arrayListOf<Cell>()
        val tags = TagsRepository.getTagWrap(TAGS.MEAL_CATEGORIES.value)
        // The trainer's own category document wins over the app tag map; if both are null the
        // result is an empty list.
        val trainerCategories =
            TrainerRepository.getTrainer()?.tagDocument(TAGS.MEAL_CATEGORIES.value)
                ?: tags?.hashMap

        trainerCategories?.forEach {
            // With no tag wrap the label is "" and the cell counts as enabled; otherwise enabled
            // follows isAppEnabled.
            cells.add(
                CategoryPickCell(
                    it.key,
                    tags?.valueOf(it.key) ?: "",
                    !(tags != null && !tags.isAppEnabled(it.key))
                )
            )
        }

        // When tags or an order is null the sort key is null, and sortedBy puts null keys first.
        return cells
            .filter { it !is CategoryPickCell || it.appEnabled }
            .sortedBy { tags?.orderOf((it as? CategoryPickCell)?.key) }
            .toMutableList()
    }

    fun listCells(
        weekRef: String, dayIndex: Int,
        selectedDate: String
    ): LiveData<List<Cell>> {
        // Each week or day-wise emission reruns the whole rebuild, then hands back the same
        // cellsLiveData.
        return Transformations.switchMap(
            DoubleTrigger(
                WeekRepository.get(weekRef),
                DayWiseRepository.getNutritionByDay(selectedDate)
            )
        ) {
            // Drops headers and items from the previous emission so logged items are not added
            // twice.
            uiCellsMap.clear()

            val weekResource = it.first
            val dayWiseResource = it.second
            selectedDayWise =
                if (dayWiseResource?.isSuccessful() == true) dayWiseResource.data() else null
            val trainerCategory =
                TagsRepository.getTagWrap(TAGS.MEAL_CATEGORIES.value)

            // Built as an unordered hash map, so the next loop sorts keys by order before filling
            // uiCellsMap.
            val tempUiCellsMap = hashMapOf<TitleCell, ArrayList<FoodItemCell>>()
            trainerCategory?.hashMap?.forEach { entry ->
                tempUiCellsMap[TitleCell(
                    entry.key,
                    trainerCategory.valueOf(entry.key) ?: "",
                    trainerCategory.orderOf(entry.key),
                    trainerCategory.isAppEnabled(entry.key),
                    trainerCategory.isDefault(entry.key),
                    null,
                    0.0,
                    weekResource?.data()?.getCaloriesByCategory(
                        entry.key,
                        dayIndex
                    ),
                    weekResource?.data()?.hasCategoryInAssignedMeal(
                        entry.key,
                        dayIndex
                    )
                )] = arrayListOf()
            }

            tempUiCellsMap.keys.sortedBy { it.order }.forEach { key ->
                uiCellsMap[key] = tempUiCellsMap[key]!!
            }

            val sortedCellsPairList = ArrayList<Pair<TitleCell, List<FoodItemCell>?>>()
            // Categories of the assigned meal groups come first, in the plan's order. Each is
            // removed from uiCellsMap so the following loop sees only unassigned categories.
            weekResource?.data()?.mealGroups(dayIndex)
                ?.forEach {
                    // Groups whose type has no header are skipped, and so is a repeated type,
                    // because its header was already removed.
                    val titleCell = uiCellsMap.keys.filter { tCell ->
                        tCell.tagKey == it.type
                    }.getOrNull(0) ?: return@forEach
                    sortedCellsPairList.add(titleCell to uiCellsMap[titleCell])
                    uiCellsMap.remove(titleCell)
                }
            // Insert the remaining categories between the assigned ones according to their order
            uiCellsMap.keys.forEach { newTitleCell ->
                val listIterator = sortedCellsPairList.listIterator()
                // The first leftover category seeds an empty list so the iterator below has
                // something to walk.
                if (sortedCellsPairList.isEmpty()) {
                    sortedCellsPairList.add(newTitleCell to uiCellsMap[newTitleCell])
                    return@forEach
                }
                // listIterator.add inserts right after nextCell. Example: assigned orders 2 and 5,
                // new order 3: at nextCell 2 afterCell is 5 and 2 < 3 < 5, so it goes between
                // them. New order 1 fits no gap and is added after the last element, 5.
                while (listIterator.hasNext()) {
                    val nextCell = listIterator.next()
                    val afterCell = sortedCellsPairList.getOrNull(sortedCellsPairList.indexOf(nextCell) + 1)
                    if (afterCell == null || newTitleCell.order > nextCell.first.order && newTitleCell.order < afterCell.first.order) {
                        listIterator.add(newTitleCell to uiCellsMap[newTitleCell])
                        break
                    }
                }
            }
            // toMap into a LinkedHashMap keeps the computed order; an empty list gives a fresh
            // empty map.
            uiCellsMap = if (sortedCellsPairList.isNotEmpty()) sortedCellsPairList.toMap(LinkedHashMap<TitleCell, List<FoodItemCell>?>()) as LinkedHashMap<TitleCell, List<FoodItemCell>> else linkedMapOf()

            val planAssignedForWeek = weekResource?.data()?.isPlanAssigned(dayIndex) ?: false
            selectedDayWise?.dayWise?.groups?.forEach {
                it.foodItems?.forEach { foodItem ->
                    makeCells(foodItem, it)
                }
            }
            // A header is dropped only when both flags are false, not null, and either the week
            // has a plan for this day or the category is not a default enabled one.
            val iterator = uiCellsMap.keys.iterator()

            while (iterator.hasNext()) {
                val titleCell = iterator.next()
                if (titleCell.isCategoryInAssignedMeal == false && titleCell.isCategoryInDayWiseMeal == false && (planAssignedForWeek || (!titleCell.isDefault || !titleCell.appEnabled))) {
                    iterator.remove()
                }
            }

            postList()
            cellsLiveData
        }
    }


    private fun makeCells(foodItem: DayFoodItem, dayGroup: DayGroup) {
        // Items without a ref get no cell and no subscription. The divider is hidden only on the
        // last item of its group.
        foodItem.ref?.let { ref ->
            val isLastItem = dayGroup.foodItems?.indexOf(foodItem) == (dayGroup.foodItems?.size ?: 1) - 1

            val titleCell = getTitleCell(dayGroup.type)

            titleCell?.let { titleCel ->
                titleCel.group = dayGroup
                titleCel.consumedMacros = dayGroup.calories
                titleCel.isCategoryInDayWiseMeal = true
                // The cast holds because listCells stores an arrayListOf for each header.
                val list = uiCellsMap[titleCel] as ArrayList<FoodItemCell>
                ref.path?.let { refPath ->
                    list.add(
                        FoodItemCell(
                            path = refPath,
                            category = titleCel.tagKey,
                            food = null,
                            loggedItem = foodItem,
                            showDivider = !isLastItem
                        )
                    )

                }
            }

            // The subscription happens even when no header matched the group type, so the item can
            // still be cached for later posts.
            ref.path.let {
                if (FoodRecipeRepository.isFoodRecipe(it)) {
                    recipesMediator.addSource(
                        FoodRecipeRepository.get(it),
                        recipeObserver as Observer<in Resource<out BaseWrap?>>
                    )
                } else recipesMediator.addSource(
                    UserFoodItemRepository.get(it),
                    userFoodItemObserver as Observer<in Resource<out BaseWrap?>>
                )
            }
        }
    }

    /**
     * A loaded recipe only needs a repost; postList reads it back from the repository cache.
     */
    override fun onRecipeChange(resource: Resource<FoodRecipeWrap>) {
        postList()
    }

    /**
     * Same as for recipes: postList picks the user food item from its cache.
     */
    override fun onFoodItemChange(resource: Resource<UserFoodItemWrap>) {
        postList()
    }

    /**
     * Flattens uiCellsMap into uiCells as header, then its items, for each category in map order.
     */
    private fun postList() {
        uiCells.clear()

        uiCellsMap.forEach {
            // The recipe cache is tried first, then the user food item cache; food stays null
            // until one of them has loaded.
            it.value.forEach { item ->
                FoodRecipeRepository.getCachedData(item.path)?.let { recipe ->
                    item.food = recipe
                } ?: run {
                    item.food = UserFoodItemRepository.getCachedData(item.path)
                }
            }
            uiCells.add(it.key)
            uiCells.addAll(it.value)
            // Keep a single add-category cell at the end of the list
            uiCells.removeAll { cell -> cell is AddCategoryCell }
            // When uiCellsMap is empty this loop never runs, so the posted list has no
            // add-category cell either.
            uiCells.add(addCategoryCell)
        }
        // postValue delivers on the main thread, so postList may run from any thread.
        cellsLiveData.postValue(uiCells)
    }

    fun requestUpdate() {
        postList()
    }

    /**
     * Position of the logged item inside its category on the selected day, or -1 when the day,
     * category or item is missing.
     */
    fun getDayWiseIndex(cell: FoodItemCell) = selectedDayWise?.getCategory(cell.category)
        ?.foodItems?.indexOf(cell.loggedItem) ?: -1

    /**
     * Matches by tag key; returns null when the day-wise group type has no header in the current
     * map.
     */
    private fun getTitleCell(key: String?): TitleCell? {
        return uiCellsMap.keys.firstOrNull {
            it.tagKey == key
        }
    }

    /**
     * Detaches the day-wise list observer and all recipe observers from their repositories.
     */
    fun stop() {
        DayWiseRepository.removeListObserver()
        FoodRecipeRepository.removeAllObservers()
    }
}
