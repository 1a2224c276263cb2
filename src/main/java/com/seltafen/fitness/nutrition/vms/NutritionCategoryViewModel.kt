/*
 * Backs a screen for logging food into one meal category of a day. It turns the week's meal plan
 * and the user's quick-access food items into three cell lists (meal plan, my foods, recent), and
 * it also keeps search-result lists fetched from two search endpoints. The three backing
 * ArrayLists hold the mutable FoodItemCell state. postUpdate refreshes these cells from the
 * repository caches and republishes the tab and selected-cell LiveData, so most mutators end by
 * calling it. The lateinit category must be set through dayWise or setCategory before postUpdate
 * runs. Server searches page by sending a stored next cursor back as the request's next object.
 */
package com.seltafen.fitness.nutrition.vms

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.nutrition.OrSeparatorCell
import com.seltafen.fitness.nutrition.SearchCell
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.api.SearchApi
import com.seltafen.repository.components.DayWiseWrap
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.components.UserFoodItemWrap
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.FoodRecipeRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserFoodItemRepository
import com.seltafen.repository.core.WeekRepository
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.FoodItem
import com.seltafen.repository.data.FoodType
import com.seltafen.repository.data.TAGS
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Response
import timber.log.Timber
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeoutException

/**
 * Holds one category's picking state for one day. selectedDay, selectedDayWise, localCopy and
 * recipesMediator come from BaseDayWiseViewModel, and the unqualified launch calls run in the
 * coroutine scope that base type provides.
 */
class NutritionCategoryViewModel(
    val app: Application,
    val searchApi: SearchApi,
    val prefs: AppPreference
) : BaseDayWiseViewModel(app) {

    private val QUICK_ACCESS_LIMIT = 20L

    /**
     * Reused as the switchMap result of dayWise, so every upstream emission posts into this same
     * instance.
     */
    private val dayWiseLiveData = MutableLiveData<DayWiseWrap>()
    /**
     * Reused as the switchMap result of cells; it is posted the mealPlanItems list itself, not a
     * copy.
     */
    private val cellsLiveData = MutableLiveData<List<Cell>>()
    /**
     * Read by postUpdate, updateFood, addFood, removeFoodItem and the default argument of
     * onFoodAddedFromDetailScreen, so it must be assigned before any of them runs.
     */
    private lateinit var category: String
    /**
     * A single observer instance is registered on recipesMediator for every meal plan ref built in
     * cells.
     */
    private val recipeObserver = RecipeObserver()
    /**
     * Serves as the filter text for postUpdate and as the default query for the fetch methods. The
     * fetch methods clear it once a list has no next page, so later default-argument fetches stop
     * at their blank-query check.
     */
    private var searchQuery = ""
    /**
     * Paging cursors are stored as JSON text. allFoodNextQuery uses null for the first page. The
     * other three use an empty string for the first page and null once the server returns no
     * cursor, and a null makes fetchTrainerFood send nothing.
     */
    private var allFoodNextQuery: String? = null
    private var trainerFoodNextQuery: String? = ""
    private var recipeDefaultNextQuery: String? = ""
    private var recipeNextQuery: String? = ""

    val headerLiveData = MutableLiveData<String>()
    val serverSearchLiveData = MutableLiveData<String>()
    val selectedTabLiveData = MutableLiveData<Int>()
    val addedBrowsedRecipeLiveData = MutableLiveData<Boolean>()
    val loading = MutableLiveData<Boolean>()
    /**
     * Non-empty while deletion mode is on; it holds the marked cells, and clearDeletionCells
     * empties it.
     */
    var deletionModeLiveData = MutableLiveData<List<Cell>>()

    /**
     * Backing lists for the three tabs. Their isAdded and deletion marks survive rebuilds in cells
     * because paths are collected before the lists are cleared.
     */
    private val mealPlanItems = ArrayList<FoodItemCell>()
    private val myFoodItems = ArrayList<FoodItemCell>()
    private val recentItems = ArrayList<FoodItemCell>()
    private val allFoodSearchItems = ArrayList<FoodItemCell>()
    private val trainerFoodSearchItems = ArrayList<FoodItemCell>()
    /**
     * Holds the pages of recipe results fetched with an empty query, appended page by page;
     * requestBrowseSearch filters this list locally.
     */
    private val browseRecipeDefaultItems = ArrayList<FoodItemCell>()

    val mealPlanCells = MutableLiveData<List<Cell>>()
    val recentCells = MutableLiveData<List<Cell>>()
    val myFoodCells = MutableLiveData<List<Cell>>()
    val allFoodSearchCells = MutableLiveData<List<Cell>>()
    val trainerFoodSearchCells = MutableLiveData<List<Cell>>()
    /**
     * Holds the cells with isAdded set from all three tab lists, posted by postUpdate.
     */
    val selectedCells = MutableLiveData<List<Cell>>()

    /**
     * Sets category and selectedDay, then maps each emission of the day's nutrition resource. A
     * successful non-null result replaces selectedDayWise, while a failed one keeps the previous
     * value. Either way the local copy is initialised and tagged with this category before
     * selectedDayWise is posted.
     */
    fun dayWise(selectedDay: String, category: String): LiveData<DayWiseWrap> {
        this.category = category
        this.selectedDay = selectedDay
        val nutritionLiveData =
            Transformations.switchMap(DayWiseRepository.getNutritionByDay(selectedDay)) {
                if (it.isSuccessful() && it?.data() != null) selectedDayWise = it.data()!!
                initDayWiseLocalCopy()
                localCopy()?.activeCategoryType = category
                dayWiseLiveData.postValue(selectedDayWise)
                dayWiseLiveData
            }
        return nutritionLiveData
    }

    /**
     * Rebuilds the meal plan, my food and recent lists whenever the week document or the
     * quick-access food items emit. It returns mealPlanItems through cellsLiveData.
     */
    fun cells(weekRef: String, dayIndex: Int, category: String): LiveData<List<Cell>> {

        val trigger =
            DoubleTrigger(
                WeekRepository.get(weekRef),
                UserFoodItemRepository.quickAccessFoodItems()
            )
        return Transformations.switchMap(trigger)
        { input ->
            val selected = HashSet<String>()
            mealPlanItems.forEach {
                if (it.isAdded) selected.add(it.path)
            }
            mealPlanItems.clear()

            // A plan entry with alternatives yields one cell per alternative, each flagged hasAlts
            // and wrapping a new FoodItem built from that alternative's quantity and ref. An entry
            // without alternatives yields one cell wrapping the entry itself. Refs that are null
            // are skipped.
            input.first?.data()?.getFoodItemsByCategory(category, dayIndex)?.let { catDayWise ->
                if (!catDayWise.foodItems.isNullOrEmpty() == true) catDayWise.foodItems?.forEach {
                    if(it.alternatives != null) {
                        it.alternatives?.forEach {
                            (it.ref)?.let { ref ->
                                val cell = FoodItemCell(ref.path, category, null, null, FoodItem(null, it.quantity, it.ref), isAdded = selected.contains(ref.path), hasAlts = true)
                                mealPlanItems.add(cell)
                                // Every kept ref registers FoodRecipeRepository.get for its path
                                // on recipesMediator with the shared recipeObserver.
                                recipesMediator.addSource(FoodRecipeRepository.get(ref.path), recipeObserver)
                            }
                        }
                    }
                    else {
                        it.ref?.let{ ref ->
                            val cell = FoodItemCell(ref.path, category, null, null, it, isAdded = selected.contains(ref.path), hasAlts = false)
                            mealPlanItems.add(cell)
                            recipesMediator.addSource(FoodRecipeRepository.get(ref.path), recipeObserver)
                        }
                    }
                }
            }

            // Quick-access foods marked deleted are dropped. isAdded comes from the previous
            // recent and my food cells with the same path. isMarkedForDeletion comes from the
            // first cell getFoodItemCell finds, and that search also covers the meal plan cells
            // rebuilt just above.
            val foodItemCells = ArrayList<FoodItemCell>()
            val selectedPaths = HashSet<String>()
            recentItems.forEach {
                if (it.isAdded) selectedPaths.add(it.path)
            }
            myFoodItems.forEach {
                if (it.isAdded) selectedPaths.add(it.path)
            }
            input.second?.data()?.let { foods ->
                if (foods.isNotEmpty()) {
                    foods.filterNot { it.foodItem.isDeleted == true }.forEach { food ->
                        foodItemCells.add(
                            FoodItemCell(
                                food.remotePath,
                                category,
                                food,
                                null,
                                isAdded = selectedPaths.contains(food.remotePath),
                                isMarkedForDeletion = getFoodItemCell(food.remotePath)?.isMarkedForDeletion
                            )
                        )
                    }
                }
            }
            recentItems.clear()
            myFoodItems.clear()

            // Items are split by type: my foods take items with an empty type or the manual type,
            // while recent takes every item whose type differs from the manual type.
            myFoodItems.addAll(foodItemCells.filter {
                if((it.food as UserFoodItemWrap).foodItem.type.isEmpty()) true
                else it.food
                    ?.let { food -> (food as UserFoodItemWrap).foodItem.type == FoodType.MANUAL.getValue() } == true
            })
            recentItems.addAll(foodItemCells.filter {
                (it.food is UserFoodItemWrap) && (it.food as UserFoodItemWrap).foodItem.type != FoodType.MANUAL.getValue()
            })

            // postUpdate refreshes and republishes the tab lists before the meal plan list itself
            // is posted.
            postUpdate()
            cellsLiveData.postValue(mealPlanItems)
            cellsLiveData
        }

    }

    /**
     * When a recipe loads with a remote path, the matching cell's assignedFoodItem quantity is
     * written into the recipe's consumedQty, falling back to 1.0 when there is no assigned item.
     * If no cell matches, nothing is written. postUpdate runs whether or not the load succeeded.
     */
    override fun onRecipeChange(t: Resource<FoodRecipeWrap>) {
        super.onRecipeChange(t)
        if (t != null && t.isSuccessful() && t.data()?.getRemotePath() != null) {
            val result = t.data()
            getFoodItemCell(t.data()?.getRemotePath()!!)?.apply {
                result?.recipe?.consumedQty = assignedFoodItem?.quantity ?: 1.0
            }
        }
        postUpdate()
    }

    override fun onFoodItemChange(t: Resource<UserFoodItemWrap>) {
        super.onFoodItemChange(t)
        postUpdate()
    }

    fun category(): String = category

    fun setCategory(value: String) {
        category = value
    }

    /**
     * For every cell, the recipe cache is checked first and the user food item cache second, so a
     * path cached in both resolves to the recipe. If neither cache has the path, food becomes
     * null. loggedItem is then the local copy's entry for this category matching the food, and it
     * is left unchanged when food is null.
     */
    private fun updateFood(vararg cells: List<FoodItemCell>) {
        cells.forEach {
            it.forEach { cell ->
                cell.food = (
                    FoodRecipeRepository.getCachedData(cell.path)
                        ?: UserFoodItemRepository.getCachedData(cell.path)
                )
                cell.food?.let { food ->
                    cell.loggedItem = (
                        localCopy()?.getFoodItemInCategory(category, food)
                    )
                }
            }
        }
    }

    fun hasSuggestedMeal() = mealPlanItems.isNotEmpty()
    fun hasMyFoodItems() = myFoodItems.isNotEmpty()
    fun hasRecentItems() = recentItems.isNotEmpty()

    /**
     * Refreshes cells from the caches, publishes the selected cells, then publishes the three tab
     * lists. My foods are sorted by name with compareBy, which places cells whose name is null
     * first.
     */
    private fun postUpdate() {
        val sorted = myFoodItems
            .sortedWith(compareBy { it.food?.getName() })
        val selected = getSelectedItems(mealPlanItems, myFoodItems, recentItems)

        updateFood(selected, mealPlanItems, myFoodItems, recentItems)
        selectedCells.postValue(selected)

        // Each list is filtered by a substring match on the lowercased name. The query is
        // lowercased too, and a SearchCell is appended after the matches.
        if (searchQuery.trim().isNotEmpty()) {
            val arrayList1 = ArrayList<Cell>()
            arrayList1.addAll(mealPlanItems.filter {
                it.food?.getName()?.lowercase(Locale.getDefault())
                    ?.contains(searchQuery.lowercase(Locale.getDefault())) == true
            })
            // The SearchCell is added even when nothing matches. For example, query "egg" over
            // "Boiled Eggs" and "Rice" gives [Boiled Eggs, Or, SearchCell, Or].
            arrayList1.add(SearchCell(searchQuery))
            mealPlanCells.postValue(withSeparators(arrayList1))

            val arrayList2 = ArrayList<Cell>()
            arrayList2.addAll(sorted.filter {
                it.food?.getName()?.lowercase(Locale.getDefault())
                    ?.contains(searchQuery.lowercase(Locale.getDefault())) == true
            })
            arrayList2.add(SearchCell(searchQuery))
            myFoodCells.postValue(withSeparators(arrayList2))

            val arrayList3 = ArrayList<Cell>()
            arrayList3.addAll(recentItems.filter {
                it.food?.getName()?.lowercase(Locale.getDefault())
                    ?.contains(searchQuery.lowercase(Locale.getDefault())) == true
            })
            arrayList3.add(SearchCell(searchQuery))
            recentCells.postValue(withSeparators(arrayList3))

        } else {
            // Without a query the meal plan gets separators only between neighbouring cells, while
            // the other two lists get one after every cell.
            mealPlanCells.postValue(addSeparators())
            myFoodCells.postValue(withSeparators(sorted))
            recentCells.postValue(withSeparators(recentItems))
        }

        // Deletion mode ends on its own once both deletable lists are empty. The postUpdate inside
        // clearDeletionCells does not come back here, because the mode is already off by then.
        if (isInDeletionMode() && myFoodItems.isEmpty() && recentItems.isEmpty()) clearDeletionCells()

        // The header is this category's value in the meal categories tag, posted only when both
        // the tag and the value exist.
        TagsRepository.getTagWrap(TAGS.MEAL_CATEGORIES.getValue())?.valueOf(category)?.let { headerLiveData.postValue(it) }

    }

    fun getCategoryName(key: String) : String? {
        return TagsRepository.getTagWrap(TAGS.MEAL_CATEGORIES.getValue())?.valueOf(key)
    }

    /**
     * Inserts an OrSeparatorCell between each pair of neighbouring FoodItemCells in a copy of
     * mealPlanItems. The iterator's add places the separator after the current item and moves past
     * it, so the following next returns the original neighbour. For example, A(hasAlts),
     * B(hasAlts), C(no alts) become A, Or(true), B, Or(false), C.
     */
    private fun addSeparators(): List<Cell> {
        val ret = ArrayList<Cell>()
        ret.addAll(mealPlanItems)
        val iterator = ret.listIterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item is FoodItemCell &&
                iterator.hasNext() &&
                ret[iterator.nextIndex()] is FoodItemCell
            ) {
                iterator.add(
                    OrSeparatorCell((item).hasAlts && (ret[iterator.nextIndex()] as FoodItemCell).hasAlts)
                )
            }
        }
        return ret
    }

    /**
     * Follows every cell, the last one included, with the same OrSeparatorCell(false) instance; an
     * empty input gives an empty list.
     */
    private fun withSeparators(listItems: List<Cell>): List<Cell> {
        val ret = ArrayList<Cell>()
        val separator = OrSeparatorCell(false)
        listItems.forEach {
            ret.add(it)
            ret.add(separator)
        }
        return ret
    }

    /**
     * Concatenates the added cells of each list in argument order.
     */
    private fun getSelectedItems(vararg cells: List<FoodItemCell>): List<FoodItemCell> {
        var arrayList = ArrayList<FoodItemCell>()
        cells.forEach {
            arrayList.addAll(it.filter { it.isAdded })
        }
        return arrayList
    }

    private fun getFoodItemCell(path: String): FoodItemCell? {
        return getFoodItemCell(path, myFoodItems, recentItems, mealPlanItems)
    }

    /**
     * Searches the lists in argument order and returns the first cell with that path, or null. The
     * one-argument overload checks my foods, then recent, then the meal plan.
     */
    private fun getFoodItemCell(path: String, vararg cells: List<FoodItemCell>): FoodItemCell? {
        var foodItemCell: FoodItemCell? = null
        cells.forEach {
            if(it.find { it.path == path }?.also { foodItemCell = it } != null) return foodItemCell
        }
        return foodItemCell
    }

    /**
     * Looks up the food's id as a cell path. A matching cell that is already added is removed and
     * then added again. A tab index is then set: 0 for a recipe, 2 or 1 for a manual user food,
     * and 1 or 0 otherwise, the higher value used when a meal plan exists. That value is set
     * synchronously, so this must run on the main thread. Without a match, the food is added under
     * cat, which also replaces category.
     */
    fun onFoodAddedFromDetailScreen(food: Food?, cat: String = category) {
        food?.id()?.let { id ->
            getFoodItemCell(id)?.also { cell ->
                if(cell.isAdded) removeFoodItem(cell)
                addFoodItem(cell)
                when {
                    food is FoodRecipeWrap -> selectedTabLiveData.value = 0
                    food is UserFoodItemWrap && food.getType() == FoodType.MANUAL.getValue() -> selectedTabLiveData.value = if(hasSuggestedMeal()) 2 else 1
                    else -> selectedTabLiveData.value = if(hasSuggestedMeal()) 1 else 0
                }
            } ?: kotlin.run {
                category = cat
                addFood(food)
                addedBrowsedRecipeLiveData.postValue(true)
            }
        }
    }

    private fun addFood(food: Food) {
        localCopy()?.addFood(food, category)
    }

    /**
     * Builds a cell from the cached user food item, with quantityToAdd taken from its consumedQty;
     * an uncached path does nothing. Non-library items reuse an existing my-food cell with that
     * path or else append the new one. Library items are appended to recent without a duplicate
     * check.
     */
    fun addFoodItem(path: String) {
        UserFoodItemRepository.getCachedData(path)?.let {
            var cell = FoodItemCell(
                it.remotePath,
                category,
                it,
                null,
                assignedFoodItem = null,
                quantityToAdd = it.foodItem.consumedQty,
                isAdded = false
            )
            if (it.foodItem.type != FoodType.LIBRARY.getValue()) {
                myFoodItems.find { it.path == path }?.also { cell = it }
                        ?: myFoodItems.add(cell)
            } else recentItems.add(cell)
            addFoodItem(cell)
        }
    }

    /**
     * Adds the cell's food to the local copy under the current category and marks the cell added.
     * A cell without food, or one already added, is left as is and no update is posted.
     */
    fun addFoodItem(foodItemCell: FoodItemCell) {
        val food = foodItemCell.food ?: return
        if (foodItemCell.isAdded) return
        addFood(food)
        foodItemCell.isAdded = true
        postUpdate()
    }

    /**
     * The day only changes for an added cell with food, and only when a local copy exists. If
     * selectedDayWise already holds this food in the category, reset is called with that entry;
     * otherwise deleteFood is called with the food's id. postUpdate runs in every case.
     */
    fun removeFoodItem(foodItemCell: FoodItemCell) {
        foodItemCell.food?.let { food ->
            localCopy()?.apply {
                if (foodItemCell.isAdded) {
                    val oldFoodItem =
                        selectedDayWise?.getFoodItemInCategory(category, food)
                    oldFoodItem?.apply {
                        reset(oldFoodItem, category)
                    } ?: run {
                        deleteFood(food.id())
                    }
                    foodItemCell.isAdded = false
                }
            }
        }
        postUpdate()
    }

    /**
     * Reads the current value, so a postValue from requestDeletionCells is not seen until it is
     * dispatched.
     */
    fun isInDeletionMode(): Boolean {
        return deletionModeLiveData.value?.isNotEmpty() == true
    }

    /**
     * Collects the my food and recent cells whose mark is true, and sets every other cell's mark
     * to false. This false is distinct from the null that clearDeletionCells leaves outside
     * deletion mode. With no marked cell, the mode is cleared instead.
     */
    fun requestDeletionCells() {
        var _isDeletionMode = false
        val deletionCells = ArrayList<Cell>()
        myFoodItems.forEach {
            if (it.isMarkedForDeletion == true) {
                deletionCells.add(it)
                _isDeletionMode = true
            } else it.isMarkedForDeletion = false
        }

        recentItems.forEach {
            if (it.isMarkedForDeletion == true) {
                deletionCells.add(it)
                _isDeletionMode = true
            } else it.isMarkedForDeletion = false
        }

        mealPlanItems.forEach { it.isMarkedForDeletion = false }

        if (!_isDeletionMode) {
            clearDeletionCells()
            return
        }

        deletionModeLiveData.postValue(deletionCells)
        postUpdate()
    }

    /**
     * Sets the value synchronously, so isInDeletionMode is already false when the postUpdate below
     * runs; LiveData requires this call on the main thread.
     */
    fun clearDeletionCells() {
        myFoodItems.forEach { it.isMarkedForDeletion = null }
        recentItems.forEach { it.isMarkedForDeletion = null }
        mealPlanItems.forEach { it.isMarkedForDeletion = null }
        deletionModeLiveData.value = ArrayList()
        postUpdate()
    }

    /**
     * Each user food item in the deletion list is first removed from the day if added. It is then
     * flagged isDeleted and stored through UserFoodItemRepository.update; cells filters on that
     * flag when the quick-access list next emits. Deletion mode itself stays on.
     */
    fun saveDeletion() {
        deletionModeLiveData.value?.forEach {
            if (it is FoodItemCell && it.food is UserFoodItemWrap) {
                if (it.isAdded) removeFoodItem(it)
                (it.food as UserFoodItemWrap).foodItem.isDeleted = true
                UserFoodItemRepository.update(it.food as UserFoodItemWrap)
            }
        }
    }

    fun requestUpdate() {
        postUpdate()
    }

    /**
     * Only filters the local lists through postUpdate; no request is sent.
     */
    fun requestSearchQuery(query: String) {
        searchQuery = query
        postUpdate()
    }

    /**
     * Search results from browse recipe.
     * */
    fun requestBrowseSearch(query: String) {
        // Uses the same lowercased substring match as postUpdate, but only over the loaded default
        // recipe pages.
        searchQuery = query
        if(query.isNotEmpty())
            trainerFoodSearchCells.postValue(withSeparators(browseRecipeDefaultItems.filter {
                it.food?.getName()?.lowercase(Locale.getDefault())
                    ?.contains(searchQuery.lowercase(Locale.getDefault())) == true
            }))
        else
            trainerFoodSearchCells.postValue(withSeparators(browseRecipeDefaultItems))
    }

    /**
     * Starts a fresh recipe search by resetting the trainer and recipe cursors to the first-page
     * value. recipeDefaultNextQuery is kept, so an empty query continues the default browse pages.
     */
    fun requestRecipeSearch(query: String) {
        searchQuery = query
        loading.postValue(true)
        trainerFoodSearchItems.clear()
        trainerFoodNextQuery = ""
        recipeNextQuery = ""
        fetchTrainerFood(query, FoodType.RECIPE.getValue())
    }

    /**
     * Resets paging and searches both all foods and trainer foods.
     * */
    fun requestServerSearch(query: String = searchQuery) {
        // Both lists and their cursors are reset before the two requests start. Responses may
        // arrive in either order, and each posts only its own LiveData.
        serverSearchLiveData.postValue(query)
        allFoodSearchItems.clear()
        trainerFoodSearchItems.clear()
        loading.postValue(true)
        allFoodNextQuery = null
        trainerFoodNextQuery = ""
        fetchFoods(query)
        fetchTrainerFood(query)
    }

    /**
     * Gets the user's ID token without forcing a refresh, then posts a JSON body. The body has upc
     * for a barcode or q otherwise, plus next when a cursor is stored, parsed back into an object.
     * A blank query or a missing user sends nothing.
     */
    fun fetchFoods(query: String = searchQuery, isBarcode: Boolean = false) {
        if (query.trim().isEmpty()) return
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener {
            it.token?.let { token ->
                launch {
                    val foodItems = ArrayList<FoodItemCell>()

                    val requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        JSONObject().apply {
                            if (isBarcode) put("upc", query)
                            else put("q", query)
                            allFoodNextQuery?.let { put("next", JSONObject(it)) }
                        }.toString()
                    )
                    val response = awaitSearchResponse(searchApi.queryAsync(token, requestBody))
                    if (response is Result.Success) {
                        loading.postValue(false)
                        response.body?.let {
                            // A next cursor is kept for the following page. Without one, the
                            // search query is cleared while the old cursor stays stored.
                            if (it.getNext() != null) allFoodNextQuery = it.getNext().toString()
                            else searchQuery = ""
                            it.getFoodItems().forEach { foodItem ->
                                foodItem.rectify()
                                // The cell path is the item's refName, or an empty string when
                                // refName is null.
                                foodItems.add(FoodItemCell(foodItem.refName ?: "", category, foodItem, null))
                            }
                            // Pages accumulate: each success appends its items and posts the whole
                            // list with separators.
                            allFoodSearchItems.addAll(foodItems)
                            allFoodSearchCells.postValue(withSeparators(allFoodSearchItems))
                        }
                    } else if(response is Result.Failure) {
                        loading.postValue(false)
                        // foodItems is still empty here, so a failure replaces the shown results
                        // with an empty list that has no separators.
                        allFoodSearchCells.postValue(foodItems)
                    }
                }
            }
        }
    }

    /**
     * Searches trainer foods, or only recipes when type is the recipe type. A blank non-recipe
     * query just stops loading. A blank recipe query is allowed and pages through the default
     * recipes until recipeDefaultNextQuery becomes null.
     */
    fun fetchTrainerFood(query: String = searchQuery, type: String = "") {
        if(type != FoodType.RECIPE.getValue() && query.trim().isEmpty())  {
            loading.postValue(false)
            return
        }

        if(type == FoodType.RECIPE.getValue() && query.trim().isEmpty() && recipeDefaultNextQuery == null)  {
            loading.postValue(false)
            return
        }

        // Picks the cursor by case. A recipe type with query "" uses recipeDefaultNextQuery, a
        // recipe type with "soup" uses recipeNextQuery, and any other type uses
        // trainerFoodNextQuery. Because this test is isEmpty, a recipe query of only spaces gets
        // past the guard above only while the default cursor is non-null, and it then uses
        // recipeNextQuery.
        val nextQuery =
            if(type == FoodType.RECIPE.getValue() && query.isEmpty()) recipeDefaultNextQuery
            else if(type == FoodType.RECIPE.getValue() && query.isNotEmpty()) recipeNextQuery
            else trainerFoodNextQuery
        nextQuery?.let {
            FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener {
                it.token?.let { token ->
                    launch {
                        val foodItems = ArrayList<FoodItemCell>()
                        val requestBody = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            JSONObject().apply {
                                put("q", query)
                                // cid is the trainer id from preferences. Without an explicit
                                // type, the trainer's foodSearch feature is sent as foodType, and
                                // org.json leaves the key out when that value is null.
                                put("cid", prefs.trainerId)

                                if(type.isNotEmpty())  put("foodType", type)
                                else put("foodType", TrainerRepository.getTrainer()?.trainer?.features?.foodSearch)

                                // An empty cursor, the first-page value, sends no next field.
                                if (nextQuery.isNotBlank()) put("next", JSONObject(nextQuery))
                            }.toString()
                        )
                        val response = awaitSearchResponse(searchApi.queryAsyncTrainerFood(token, requestBody))
                        if (response is Result.Success) {
                            loading.postValue(false)
                            response.body?.let {
                                // The returned cursor goes back into the slot that was read, so a
                                // null next ends that list's paging. For the trainer list, a null
                                // also clears searchQuery.
                                if(type == FoodType.RECIPE.getValue()) {
                                    if(query.isEmpty()) recipeDefaultNextQuery = it.getNext()?.toString()
                                    else recipeNextQuery = it.getNext()?.toString()
                                } else {
                                    trainerFoodNextQuery = it.getNext()?.toString()
                                    if (trainerFoodNextQuery == null) searchQuery = ""
                                }
                                it.getFoodItems().forEachIndexed { index, foodItem ->
                                    foodItems.add(FoodItemCell(foodItem.refName ?: "", category, foodItem, null))
                                }
                                // Pages fetched with an empty query are also kept for local
                                // filtering in requestBrowseSearch.
                                if(query.isEmpty()) browseRecipeDefaultItems.addAll(foodItems)
                                trainerFoodSearchItems.addAll(foodItems)
                                trainerFoodSearchCells.postValue(withSeparators(trainerFoodSearchItems))
                            }
                        } else if(response is Result.Failure) {
                            loading.postValue(false)
                            // foodItems is still empty here, so a failure clears the shown
                            // results.
                            trainerFoodSearchCells.postValue(withSeparators(foodItems))
                        }
                    }
                }
            }
        }
    }

    /**
     * Awaits a search call and maps it to a [Result]; error bodies become a [RequestException].
     * */
    private suspend fun <T> awaitSearchResponse(deferred: Deferred<Response<T>>): Result<T> {
        // A 2xx response becomes Success with its body and code. Otherwise the error body text is
        // tried against three shapes. A JsonApi error list maps each source parameter, or an empty
        // key, to its capitalized detail, and a later duplicate parameter replaces an earlier one.
        // Else a single empty-key entry carries the plain message, then the joined dynamic errors
        // (an errors map holding ["too short"] and ["bad"] gives "too short, bad"), then "".
        return try {
            val response = deferred.await()
            if (response.isSuccessful) {
                Result.Success(response.body(), response.code())
            } else {
                val errorBody = response.errorBody()?.source()?.readUtf8()
                Timber.e(errorBody)
                val moshi = Moshi.Builder().build()
                val message = try {
                    moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorBody)?.message
                } catch (e: Exception) {
                    null
                }
                val errors = try {
                    moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorBody)!!
                        .errors.values.flatten().joinToString(", ")
                } catch (e: Exception) {
                    null
                }
                val jsonApiError = try {
                    moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorBody)
                } catch (e: Exception) {
                    null
                }
                val errorList = jsonApiError?.errorList
                if (errorList != null) {
                    Result.Failure(
                        RequestException(
                            response.code(),
                            errorList.associate { (it.source?.parameter ?: "") to it.detail.capitalize() }
                        )
                    )
                } else {
                    Result.Failure(
                        RequestException(response.code(), mapOf("" to (message ?: errors ?: "")))
                    )
                }
            }
        } catch (e: Exception) {
            // Connectivity exceptions are returned without logging, and any other exception is
            // logged first; both become a Failure carrying the exception.
            if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException ||
                        e is TimeoutException || e is ConnectException)
            ) {
                Timber.tag("Network Request").e(e)
            }
            Result.Failure(e)
        }
    }

    /**
     * Puts the all-foods and trainer cursors back to their first-page values. Lists, searchQuery
     * and both recipe cursors are left unchanged.
     */
    fun onSearchClose() {
        allFoodNextQuery = null
        trainerFoodNextQuery = ""
    }
}
