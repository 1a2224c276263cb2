/*
 * Builds the cell list for a food or recipe detail screen and turns serving edits into nutrition
 * numbers and stored records. makeCells resolves the incoming food and picks its picture or video.
 * generateCells then posts media, header, serving picker, documents, nutrition, ingredients and
 * steps cells to cellLD. Later calls read the posted list back: onServingCellChange recalculates
 * every serving option and the nutrition cell, and updateFoodServing and updateDayWise write the
 * chosen serving to repositories or to the day's local copy. fetchFoodDetail calls the search API
 * and merges its answer into the cells already in cellLD, so it needs makeCells to have posted
 * first.
 */
package com.seltafen.fitness.nutrition.vms

import android.app.Application
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.nutrition.FoodDetailHeaderCell
import com.seltafen.fitness.nutrition.AddServingCell
import com.seltafen.fitness.nutrition.DocumentCell
import com.seltafen.fitness.nutrition.DummyCell
import com.seltafen.fitness.nutrition.IngredientsContentCell
import com.seltafen.fitness.nutrition.IngredientsTitleCell
import com.seltafen.fitness.nutrition.MediaCell
import com.seltafen.fitness.nutrition.MediaImageCell
import com.seltafen.fitness.nutrition.NutritionInfoCell
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.model.layoutModels.PointDescModel
import com.seltafen.fitness.support.model.layoutModels.TitleModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.layoutCells.PointDescCell
import com.seltafen.fitness.ui.cell.layoutCells.TitleCell
import com.seltafen.fitness.ui.enums.MediaEnums
import com.seltafen.repository.api.SearchApi
import com.seltafen.repository.components.BaseAppInfoWrap
import com.seltafen.repository.components.DayWiseWrap
import com.seltafen.repository.components.FavoriteInfoWrap
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.components.MealTag
import com.seltafen.repository.components.UserFoodItemWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.components.deepCopy
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.components.serverUnit
import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.FoodRecipeRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.UserFoodItemRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.core.VimeoRepository
import com.seltafen.repository.data.ConsumptionType
import com.seltafen.repository.data.Document
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.ExploreFood
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.Ingredients
import com.seltafen.repository.data.IngredientsV2
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.Serving
import com.seltafen.repository.data.times
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.model.search.FoodDetailResponse
import com.seltafen.repository.model.search.SearchFoodItem
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.TAGS
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import timber.log.Timber
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlin.math.max

/**
 * Holds the current food, meal category and cell list for one detail screen. category is lateinit
 * and is read by generateCells, updateFoodServing and updateDayWise, so dayWise (or
 * onServingCellChange) must have set it first; otherwise Kotlin throws
 * UninitializedPropertyAccessException.
 */
class FoodDetailViewModel(
    val app: Application,
    val searchApi: SearchApi,
    val prefs: AppPreference
) : BaseDayWiseViewModel(app) {
    private lateinit var category: String
    /**
     * Set by makeCells to the food as passed in, before any cache lookup; toggleBookmark's default
     * id and isRecipeFavorite read its id.
     */
    private var food: Food? = null
    /**
     * Written only when makeCells receives a SearchFoodItem, so for other food types it keeps
     * whatever value it had before.
     */
    var isImgLowRes: Boolean = false
    /**
     * Copied from dayWise's isUpdate on each emission and handed to the AddServingCell built by
     * generateCells.
     */
    var shouldSave: Boolean = false
    private val dayWiseLiveData = MutableLiveData<DayWiseWrap>()
    /**
     * Gets one new source from makeCells for each Vimeo video link; the attached VimeoObserver
     * writes the resolved playable link into the first MediaCell.
     */
    val vimeoMediator = MediatorLiveData<Resource<VimeoConfig>>()
    /**
     * Complete cell list for the screen. Most methods below find their AddServingCell or
     * NutritionInfoCell through cellLD.value, and postValue delivers on the main thread later, so
     * they see a new list only after it has been dispatched.
     */
    val cellLD = MutableLiveData<List<Cell>>()
    /**
     * Carries a single cell that was changed in place, so an observer can refresh just that cell.
     */
    val cellUpdateLD = MutableLiveData<Cell>()
    /**
     * Receives the food item returned by fetchFoodDetail, or null when the request failed.
     */
    val libraryFoodLD = MutableLiveData<SearchFoodItem>()

    /**
     * Stores category and selectedDay, then follows the repository's nutrition data for that day.
     * Each emission goes through switchMap, which always hands back the same dayWiseLiveData
     * instance.
     */
    fun dayWise(
        selectedDay: String,
        category: String,
        isUpdate: Boolean = false
    ): LiveData<DayWiseWrap> {
        this.category = category
        this.selectedDay = selectedDay
        // On a successful emission selectedDayWise is replaced. On a failed one the earlier value
        // is kept and posted again below.
        return Transformations.switchMap(DayWiseRepository.getNutritionByDay(selectedDay)) { p1 ->
            if (p1.isSuccessful() && p1 != null) {
                (p1.data() as DayWiseWrap?)?.let {
                    // Set data to the selected day only
                    selectedDayWise = it
                }
            }
            // A local copy is created only when none exists, so edits already made to an existing
            // copy survive later emissions.
            if (localCopy() == null) {
                initDayWiseLocalCopy()
            }
            this@FoodDetailViewModel.shouldSave = isUpdate
            // Marks the category being edited on the local copy; with no copy this is skipped.
            localCopy()?.activeCategoryType = category
            dayWiseLiveData.postValue(selectedDayWise)
            dayWiseLiveData
        }
    }

    /**
     * Entry point for showing a food. It records the food, works out picture and video links,
     * starts a Vimeo lookup when needed, then hands everything to generateCells. isUpdate, index
     * and isMealPlan only affect which serving is preselected.
     */
    fun makeCells(
        tmpFood: Food?,
        isUpdate: Boolean = false,
        index: Int = -1,
        isMealPlan: Boolean = false
    ) {
        food = tmpFood
        var picUrl: String?
        var videoUrl: String? = null

        // Only search results carry the low-resolution flag; a null imgLowRes counts as false.
        if (tmpFood is SearchFoodItem)
            isImgLowRes = tmpFood.imgLowRes ?: false
        // A user food item is swapped for the repository's cached copy at its remote path. The
        // result can be null, and then generateCells adds only a media placeholder.
        val resolved = when (tmpFood) {
            is UserFoodItemWrap -> {
                UserFoodItemRepository.getCachedData(tmpFood.getRemotePath())
            }

            else -> tmpFood
        }
        // For recipes the thumbnail is the default picture. If the first media entry is an image
        // its urls replace the picture; otherwise they become the video link and the thumbnail
        // stays.
        if (resolved is FoodRecipeWrap) {
            picUrl = resolved.recipe.thumbnail
            resolved.recipe.media
                .getOrNull(0)?.let { media ->
                if (media.type == MediaEnums.IMAGE.value)
                    picUrl = media.urls
                else
                    videoUrl = media.urls
            }
        } else {
            picUrl = resolved?.getPicUrl()
        }

        // Only links containing "vimeo" get a config lookup. The last path segment is used as the
        // id, so a path ending in "/12345" gives "12345".
        if (!videoUrl.isNullOrEmpty() && videoUrl?.contains("vimeo") == true) {
            val uriObj = Uri.parse(videoUrl)
            uriObj?.lastPathSegment?.let { id ->
                vimeoMediator.addSource(
                    VimeoRepository.getVimeoConfig(id),
                    VimeoObserver()
                )
            }
        }
        // Passes the resolved food, not tmpFood, so a user item's cached data drives every cell.
        generateCells(picUrl, videoUrl, resolved, isUpdate, index, isMealPlan)
    }

    /**
     * Assembles the list in a fixed order: media, header, serving picker, documents, nutrition,
     * ingredients, then steps. The list is posted once at the end, even when food is null.
     */
    private fun generateCells(
        imageUrl: String?,
        videoUrl: String?,
        food: Food?,
        isUpdate: Boolean = false,
        index: Int = -1,
        isMealPlan: Boolean = false
    ) {
        val list = mutableListOf<Cell>()

        // A video adds no cell here; it is only announced through mVideoUrlLive. An image gets a
        // MediaImageCell, and with neither a DummyCell fills the media slot.
        if (!videoUrl.isNullOrEmpty()) {
            checkForVideo(videoUrl)
        } else if (!imageUrl.isNullOrEmpty()) {
            list.add(MediaImageCell(imageUrl, true))
        } else {
            list.add(DummyCell())
        }

        food?.let { fd ->
            list.add(
                FoodDetailHeaderCell(
                    fd.getName(),
                    fd.getDescription(),
                    fd.getCookingDuration()
                )
            )
            if (fd is SearchFoodItem) {
                fd.resetQuantity()
            }
            val servingList = mutableListOf<Serving>()
            // For a new entry or a meal plan, search results take the first option sorted by
            // label, and fall back to getServing(category) when they have no options. Other foods
            // use getServing(category). When editing, the serving stored in the day record at
            // category and index wins, with the same fallbacks.
            var selectedSpinnerItem: Serving = when {
                (!isUpdate || isMealPlan) -> {
                    if (fd is SearchFoodItem) {
                        fd.getServingOptions()
                            .sortedBy { it.label }.firstOrNull()
                            ?: fd.getServing(category)
                    } else {
                        fd.getServing(category)
                    }
                }

                else -> {
                    val dayWiseServing =
                        selectedDayWise?.getFoodItemInCategory(category, index)?.getServingObj()
                            ?: if (fd is SearchFoodItem) {
                                fd.getServing()
                            } else {
                                fd.getServing(category)
                            }
                    dayWiseServing
                }
            }
            // Missing qty counts as one serving and missing servingSize as zero, which disables
            // the amount-based option below.
            val servingQty = selectedSpinnerItem.qty ?: 1.0
            val servingSize = selectedSpinnerItem.servingSize ?: 0.0

            // In serving-size mode the picker shows a total amount, size times qty converted with
            // localUnit; for example 50 × 2 gives 100 before conversion. In the other mode it
            // shows the count of servings.
            val quantityValue = if (selectedSpinnerItem.selectedType ==
                ConsumptionType.SERVING_SIZE.getValue()
            ) {
                (servingSize * servingQty).localUnit(fd.getServingUnit())
            } else {
                servingQty
            }

            servingList.add(selectedSpinnerItem)

            // With a positive size, a synthetic "dummy_id" option is added for entering an amount,
            // carrying the base serving's macros. If the chosen serving was already in
            // serving-size mode, that object is switched to SERVING mode and the synthetic option
            // is selected instead, so the list holds one serving-size option.
            if (servingSize > 0) {
                val finalServing = Serving(
                    "dummy_id",
                    fd.getServingUnit().localUnit(),
                    servingSize,
                    macros = fd.getServing().macros ?: Macros(),
                    selectedType = ConsumptionType.SERVING_SIZE.getValue()
                )
                servingList.add(finalServing)
                if (selectedSpinnerItem.selectedType ==
                    ConsumptionType.SERVING_SIZE.getValue()
                ) {
                    selectedSpinnerItem.selectedType = ConsumptionType.SERVING.getValue()
                    selectedSpinnerItem = finalServing
                }
            }

            val mealCategories = mutableListOf<MealTag>()
            // Meal categories come from the MEAL_CATEGORIES tag. A key with no label uses the key
            // itself, and order and enabled state are taken from the tag.
            TagsRepository.getTagWrap(TAGS.MEAL_CATEGORIES.getValue())?.let { mealWrap ->
                val categKeys = mealWrap.hashMap.keys
                categKeys.forEach { key ->
                    val label = mealWrap.valueOf(key) ?: key
                    mealCategories.add(
                        MealTag(
                            key,
                            label,
                            mealWrap.isAppEnabled(key),
                            mealWrap.orderOf(key)
                        )
                    )
                }
            }

            if (mealCategories.size > 1) {
                mealCategories.sortBy { it.getOrder() }
            }

            // The picker gets the options, the preselected one, the displayed quantity, the
            // category and the save flag.
            list.add(
                AddServingCell(
                    fd,
                    servingList,
                    // use the only serving option if there is just one, else the selected serving
                    if (servingList.size == 1) {
                        servingList.first()
                    } else {
                        selectedSpinnerItem
                    },
                    quantityValue,
                    category,
                    if (category.isEmpty()) {
                        mealCategories.filter { it.isAppEnabled() }.toMutableList()
                    } else {
                        mutableListOf()
                    },
                    shouldSave
                )
            )

            // Document cells go directly after the serving picker; fetchFoodDetail depends on this
            // when it puts refreshed documents back.
            val docList = fd.getDocumentList()
            if (!docList.isNullOrEmpty()) {
                list.addAll(getDocumentCell(docList))
            }

            // Macros come from the base serving and are passed through times with servingQty. The
            // displayed amount is servingSize × servingQty, for example 50 × 2 = 100.
            val macros = fd.getServing().macros
            if ((macros?.calories ?: 0.0) != 0.0) { // only when the serving has calories
                list.add(
                    NutritionInfoCell(
                        servingQty,
                        fd.getServing().toString(),
                        servingSize * servingQty,
                        fd.getServingUnit(),
                        times(macros ?: Macros(), servingQty),
                        (fd as? SearchFoodItem)?.tMacrosPercent
                    )
                )
            }

            // Grouped (V2) ingredients take precedence, and the flat list is used only when there
            // are no groups.
            val ingredientsV2 = fd.ingredientsV2()
            if (!ingredientsV2.isNullOrEmpty()) {
                list.addAll(getIngredientsV2Cell(ingredientsV2))
            } else {
                val ingredients = fd.ingredients()
                if (!ingredients.isNullOrEmpty()) {
                    list.addAll(getIngredientsCell(ingredients))
                }
            }

            val stepsToPrepare = fd.stepsToPrepare()
            if (!stepsToPrepare.isNullOrEmpty()) {
                list.addAll(getStepsCell(stepsToPrepare))
            }
        }

        // postValue hands the list to observers asynchronously, so reading cellLD.value right
        // after this call may still return the previous list.
        cellLD.postValue(list)
    }

    /**
     * Emits a title cell followed by one content cell per ingredient. Only the first ingredient is
     * flagged as first.
     */
    internal fun getIngredientsCell(ingredients: List<Ingredients>): List<Cell> {
        val cells = mutableListOf<Cell>()
        cells.add(TitleCell(TitleModel(app.resources.getString(R.string.ingredients))))
        ingredients.forEach {
            val first = ingredients.indexOf(it) == 0
            // The unit is shown through the SERVING tag's label for it, or as stored when the tag
            // or label is missing; copy leaves the ingredient itself unchanged.
            val servingText = TagsRepository.getTagWrap(TAGS.SERVING.getValue())?.valueOf(it.servingUnit) ?: it.servingUnit
            cells.add(
                IngredientsContentCell(
                    it.copy(servingUnit = servingText),
                    first,
                    isDefaultServing = false
                )
            )
        }
        return cells
    }

    /**
     * Each group gets a title cell only when its localized title is non-empty. The first-item flag
     * restarts at zero inside every group, while a group title is flagged first only for the group
     * at position zero.
     */
    internal fun getIngredientsV2Cell(ingredientsV2: List<IngredientsV2>): List<Cell> {
        val cells = mutableListOf<Cell>()
        cells.add(TitleCell(TitleModel(app.resources.getString(R.string.ingredients))))
        ingredientsV2.forEach {
            if (!it.titleLocalized.isEmpty()) {
                val isFirst = ingredientsV2.indexOf(it) == 0
                cells.add(IngredientsTitleCell(it.titleLocalized, isFirst, it.prep_time))
            }
            it.items.forEachIndexed { itemIndex, item ->
                val isFirst = itemIndex == 0
                val servingText = TagsRepository.getTagWrap(TAGS.SERVING.getValue())?.valueOf(item.servingUnit) ?: item.servingUnit
                cells.add(
                    IngredientsContentCell(item.copy(servingUnit = servingText), isFirst, isDefaultServing = false)
                )
            }
        }
        return cells
    }

    /**
     * Steps are numbered from 1, and the last step gets the extra true flag; three steps give 1, 2
     * and 3, with 3 flagged. An empty list yields only the title cell.
     */
    internal fun getStepsCell(stepsToPrepare: List<String>): List<Cell> {
        val cells = mutableListOf<Cell>()
        cells.add(TitleCell(TitleModel(app.resources.getString(R.string.howToPrepare))))
        stepsToPrepare.forEachIndexed { index, s ->
            val i = index + 1
            if (index == stepsToPrepare.size - 1) {
                cells.add(
                    PointDescCell(
                        PointDescModel(
                            i,
                            s
                        ), true
                    )
                )
            } else {
                cells.add(
                    PointDescCell(
                        PointDescModel(
                            i,
                            s
                        )
                    )
                )
            }
        }
        return cells
    }

    /**
     * A document with a non-empty url is linked by that url; otherwise its s3Path is used, and
     * isUrl tells the cell which of the two it received.
     */
    internal fun getDocumentCell(docList: List<Document>): List<Cell> {
        val cells = mutableListOf<Cell>()
        docList.forEach {
            val isUrl = it.url.isNotEmpty()
            cells.add(
                DocumentCell(
                    it.name,
                    (if (it.url.isEmpty()) it.s3Path else it.url),
                    it.type,
                    isUrl
                )
            )
        }
        return cells
    }

    /**
     * Called when the picker's quantity or option changes. It recomputes every option's qty from
     * the selected one, then rebuilds the first nutrition cell and pushes it through cellUpdateLD.
     * It mutates the Serving objects shared with the cell.
     */
    fun onServingCellChange(cell: AddServingCell) {
        category = cell.category
        val selectedServing = cell.selectedSpinner
        // Amount mode: the entered amount, converted to the server unit, becomes the selected
        // size. Each other option gets qty = amount / its size, so 150 g against a 100 g option
        // gives 1.5.
        if (selectedServing.selectedType == ConsumptionType.SERVING_SIZE.getValue()) {
            selectedServing.servingSize = (
                cell.quantity.serverUnit(
                    cell.food.getServingUnit()
                )
            )
            cell.list.forEach {
                if (it != selectedServing)
                    it.qty = ((selectedServing.servingSize ?: 0.0) / (it.servingSize
                        ?: 1.0))
            }
        } else {
            // qty is overwritten only when the entry differs from the stored qty rounded to two
            // decimals. A stored 1.3333 shown as 1.33 is therefore kept when 1.33 is entered
            // unchanged.
            if (selectedServing.qty
                    ?.let { it.format(2) }
                    ?.let { it.localeDouble() } != cell.quantity
            ) {
                selectedServing.qty = cell.quantity
            }

            // Other options keep the same total amount: qty = selected qty × selected size / their
            // size. Two servings of 50 against a 100 option give 1.0.
            cell.list.forEach {
                if (it != selectedServing)
                    it.qty = (
                        ((selectedServing.qty ?: 1.0) *
                            (selectedServing.servingSize ?: 0.0)) /
                            (it.servingSize ?: 1.0)
                    )
            }
        }

        // Nothing is recalculated when the list has no nutrition cell, for example when the food
        // has zero calories.
        cellLD.value?.filterIsInstance<NutritionInfoCell>()?.getOrNull(0)?.let {
            if (selectedServing.selectedType == ConsumptionType.SERVING_SIZE.getValue()) {
                // use base serving size and calculate macros for consumed serving size
                cell.food.getBaseServing()?.macros?.let { macros ->
                    // serving size in relativity of base servings, i.e. if serving size = 90g and base serving size = 80g, then ratio = 1.125
                    it.macros = (
                        times(
                            macros,
                            cell.quantity.serverUnit(
                                cell.food.getServingUnit()
                            ) /
                                (cell.food.getBaseServing()?.servingSize ?: 1.0)
                        )
                    )
                }
                // for serving size, set serving qty as 0.0 and unit as ""
                it.servingQty = 0.0
                // The quantity unit is cleared here because in amount mode the cell shows only the
                // amount.
                it.servingQtyUnit = ""
                it.servingSize = (
                    cell.quantity.serverUnit(
                        cell.food.getServingUnit()
                    )
                )
            } else {
                // use base serving size and calculate macros for consumed serving size
                val ratio =
                    (cell.selectedSpinner.servingSize ?: 1.0) /
                        max(
                            (cell.food.getBaseServing()?.servingSize ?: 1.0),
                            1.0
                        )
                // A zero ratio happens when the selected option has size 0; 1 is used then, so the
                // food's macros are not wiped out.
                val dynamicOptionsRatio = if (ratio == 0.0) 1.0 else ratio
                val dayMacros =
                    times(cell.food.getMacros(), dynamicOptionsRatio)

                it.macros = (
                    times(
                        dayMacros,
                        cell.selectedSpinner.qty ?: 1.0
                    )
                )
                it.servingQty = cell.selectedSpinner.qty ?: 1.0
                it.servingQtyUnit = cell.selectedSpinner.label ?: ""
                it.servingSize = it.servingQty * (cell.selectedSpinner.servingSize ?: 0.0)
            }
            // setValue delivers immediately but must run on the main thread, which matches this
            // being a UI callback.
            cellUpdateLD.setValue(it)
        }
    }

    /**
     * Persists the picker's selected serving for the food and returns the record that was written.
     * That is a new UserFoodItemWrap for search or explore foods, the same object for user items
     * and recipes, or the passed search food when there is no user path. It returns null for other
     * types, for explore foods without a user, and when no AddServingCell is in the list.
     */
    fun updateFoodServing(food: Food, mode: Int?): Food? {
        var itemToUpdate: Food? = null
        cellLD.value?.filterIsInstance<AddServingCell>()?.firstOrNull()?.let { cell ->
            cell.selectedSpinner?.let { selectedSpinner ->
                itemToUpdate = food
                // An amount selection is stored in terms of the base serving: its id and label,
                // qty = amount / base size, and the base size. 150 g with a 100 g base is saved as
                // 1.5 base servings.
                if (selectedSpinner.selectedType == ConsumptionType.SERVING_SIZE.getValue()) {
                    selectedSpinner.id = food.getBaseServing()?.id
                    selectedSpinner.label = food.getBaseServing()?.label
                    selectedSpinner.qty = (
                        (selectedSpinner.servingSize ?: 0.0) /
                            (food.getBaseServing()?.servingSize ?: 1.0)
                    )
                    selectedSpinner.servingSize = food.getBaseServing()?.servingSize
                }

                if (food is SearchFoodItem) {
                    val userFoodItem = food.toUserFoodObject()
                    // The item counts as a trainer item when opened from the TRAINER_FOOD or
                    // BROWSE_RECIPE section.
                    userFoodItem.isTrainerFoodItem = mode == SECTION.TRAINER_FOOD.ordinal || mode == SECTION.BROWSE_RECIPE.ordinal
                    userFoodItem.lastCategory = category
                    val user = UserRepository.getCurrentUser()
                    // The target document lives under the current user's FOOD_ITEMS collection and
                    // is keyed by the food id; with no current user the path is null.
                    val path =
                        user?.documentOfCollection(UserWrap.SubCollections.FOOD_ITEMS, food.id())
                    itemToUpdate = if (path != null) {
                        UserFoodItemWrap(food.id(), path, userFoodItem, null).apply {
                            // An empty refName falls back to the display name before saving.
                            if (foodItem.refName.isEmpty()) {
                                foodItem.refName = foodItem.displayName
                            }
                            this.saveServing(selectedSpinner)
                            UserFoodItemRepository.update(this)
                        }
                    } else {
                        food
                    }

                } else if (food is UserFoodItemWrap) {
                    val foodItem = food.foodItem
                    foodItem.lastCategory = category
                    food.saveServing(selectedSpinner)
                    UserFoodItemRepository.update(food)
                } else if (food is FoodRecipeWrap) {
                    food.saveServing(selectedSpinner, category)
                    // The repository's cached recipe, when present, receives the same serving and
                    // category as the wrap.
                    val recipe = FoodRecipeRepository.getCachedData(food.id())
                    recipe?.saveServing(selectedSpinner, category)
                } else if (food is ExploreFood) {
                    // Explore foods are always stored as trainer items, whatever the mode.
                    val userFoodItem = food.toUserFoodObject().apply {
                        isTrainerFoodItem = true
                    }
                    val user = UserRepository.getCurrentUser()
                    val path =
                        user?.documentOfCollection(UserWrap.SubCollections.FOOD_ITEMS, food.id())
                    itemToUpdate = if (path != null) {
                        UserFoodItemWrap(food.id(), path, userFoodItem, null).apply {
                            if (foodItem.refName.isEmpty()) {
                                foodItem.refName = foodItem.displayName
                            }
                            userFoodItem.lastCategory = category
                            this.saveServing(selectedSpinner)
                            UserFoodItemRepository.update(this)
                        }
                    } else {
                        null
                    }

                } else {
                    itemToUpdate = null
                }
            }
        }
        return itemToUpdate
    }

    /**
     * Writes the selected serving into the local day copy at index under the current category.
     * Search results are not handled here and are left out. There is no effect when no local copy
     * or AddServingCell exists.
     */
    fun updateDayWise(food: Food, index: Int = -1) {
        cellLD.value?.filterIsInstance<AddServingCell>()?.firstOrNull()?.let { cell ->
            cell.selectedSpinner?.let { selectedSpinner ->
                val dayWise: DayWiseWrap = localCopy() ?: return
                if (food is UserFoodItemWrap || food is FoodRecipeWrap || food is ExploreFood) {
                    // Uses the same base-serving conversion as updateFoodServing, so the day entry
                    // stores qty as a multiple of the base serving.
                    if (selectedSpinner.selectedType == ConsumptionType.SERVING_SIZE.getValue()) {
                        selectedSpinner.id = food.getBaseServing()?.id
                        selectedSpinner.label = food.getBaseServing()?.label
                        selectedSpinner.qty = (
                            (selectedSpinner.servingSize ?: 0.0) /
                                (food.getBaseServing()?.servingSize
                                    ?: 1.0)
                        )
                        selectedSpinner.servingSize = food.getBaseServing()?.servingSize
                    }
                    dayWise.updateFood(food, category, selectedSpinner, index)
                }
            }
        }
    }

    fun removeFood(index: Int) {
        // Changes only the local copy; nothing is saved here.
        localCopy()?.deleteFood(index)
    }

    /**
     * Adds the food under the current category and saves the day right away. Without a local copy
     * nothing happens.
     */
    fun addFoodAndSave(food: Food) {
        localCopy()?.let {
            it.addFood(food, category)
            saveDayWise()
        }
    }

    /**
     * Requests full details for a food and merges them into the current cells. Nothing happens
     * when no Firebase user is signed in or the token is null; getIdToken(false) may return a
     * cached token.
     */
    fun fetchFoodDetail(id: String, type: String, fdcId: String?, isTrainerFood: Boolean = false) {
        val auth = FirebaseAuth.getInstance()
        auth.currentUser?.getIdToken(false)
            ?.addOnSuccessListener { authRes ->
                val token = authRes.token ?: return@addOnSuccessListener
                launch {
                    val payload = JSONObject()
                    // Trainer foods are sent under "tid" and others under "id". A non-empty fdcId
                    // is then put under "id", replacing the id when both apply.
                    if (isTrainerFood) {
                        payload.put("tid", id)
                    } else {
                        payload.put("id", id)
                    }
                    if (fdcId.isNullOrEmpty().not()) {
                        payload.put("id", fdcId)
                    }
                    payload.put("cid", prefs.trainerId)
                    payload.put("type", type)
                    val body = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        payload.toString()
                    )
                    val deferred = searchApi.foodDetail(token, body)
                    // Every outcome becomes a Result: a success with the body and status code, or
                    // a failure carrying either a RequestException or the thrown exception.
                    val response: Result<FoodDetailResponse> = try {
                        val apiResponse = deferred.await()
                        if (apiResponse.isSuccessful) {
                            Result.Success(apiResponse.body(), apiResponse.code())
                        } else {
                            // The error body is read once as text and then tried against three
                            // error formats. Each parse that fails yields null instead of
                            // throwing.
                            val errorText = apiResponse.errorBody()?.source()?.readUtf8()
                            Timber.e(errorText)
                            val moshi = Moshi.Builder().build()
                            val defaultAdapter = moshi.adapter(DefaultErrorResponse::class.java)
                            val defaultMessage = try {
                                defaultAdapter.fromJson(errorText)?.message
                            } catch (e: Exception) {
                                null
                            }
                            val dynamicAdapter = moshi.adapter(DynamicErrorResponse::class.java)
                            val dynamicMessage = try {
                                dynamicAdapter.fromJson(errorText)!!.errors.values.flatten()
                                    .joinToString(", ")
                            } catch (e: Exception) {
                                null
                            }
                            val jsonApiAdapter = moshi.adapter(JsonApiErrorResponse::class.java)
                            val jsonApiError = try {
                                jsonApiAdapter.fromJson(errorText)
                            } catch (e: Exception) {
                                null
                            }
                            // The JSON:API format wins and maps each parameter to its capitalized
                            // detail, with "" for errors without a parameter. associate keeps the
                            // last entry when a parameter repeats.
                            val errorList = jsonApiError?.errorList
                            if (errorList != null) {
                                // map each error to its parameter
                                val errors = errorList.associate { error ->
                                    (error.source?.parameter ?: "") to error.detail.capitalize()
                                }
                                Result.Failure(RequestException(apiResponse.code(), errors))
                            } else {
                                // Otherwise one entry under "" holds the plain message, else the
                                // dynamic errors joined by commas, else an empty string.
                                Result.Failure(
                                    RequestException(
                                        apiResponse.code(),
                                        mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // connectivity errors are not logged
                        if (!(e is UnknownHostException || e is SocketException ||
                                e is SocketTimeoutException || e is TimeoutException ||
                                e is ConnectException)
                        ) {
                            Timber.tag("Network Request").e(e)
                        }
                        Result.Failure(e)
                    }

                    // Cells are merged only when the list already has an AddServingCell.
                    // libraryFoodLD still gets the item either way, and a success with no body
                    // posts nothing.
                    when (response) {
                        is Result.Success -> {
                            response.body?.let { item ->
                                item.getFoodItem()?.let { foodItem ->
                                    cellLD.value?.filterIsInstance<AddServingCell>()?.getOrNull(0)
                                        ?.let { cel ->

                                            // collect the serving options
                                            val qtyList = mutableSetOf<Serving>()
                                            // Server options come first with only id, label and
                                            // size, then the cell's existing options; the set
                                            // drops entries that compare equal.
                                            foodItem.servingOption?.forEach { serving ->
                                                qtyList.add(
                                                    Serving(
                                                        serving.id,
                                                        serving.label,
                                                        serving.servingSize
                                                    )
                                                )
                                            }
                                            qtyList.addAll(cel.list)

                                            // The current list is copied so it can be edited
                                            // before being posted as a whole.
                                            val list = mutableListOf<Cell>().apply {
                                                cellLD.value?.let { it1 -> addAll(it1) }
                                            }

                                            // headerIndex is -1 when there is no header, and the
                                            // type-specific updates then skip replacing it.
                                            val headerIndex =
                                                list.indexOfFirst { it is FoodDetailHeaderCell }

                                            // The type-specific branches copy the fetched fields
                                            // onto the food held by the picker cell, so cel.food
                                            // reads return the new data below.
                                            when (val food = cel.food) {
                                                is SearchFoodItem -> {
                                                    updateSearchFoodItem(
                                                        food,
                                                        foodItem,
                                                        headerIndex,
                                                        list,
                                                        cel,
                                                        qtyList
                                                    )
                                                }

                                                is UserFoodItemWrap -> {
                                                    food.ingredients = foodItem.ingredients
                                                    food.ingredientsV2 = foodItem.ingredientsv2
                                                    food.steps = foodItem.steps
                                                    food.document = foodItem.document
                                                    // A user item's first media url replaces any image
                                                    // or placeholder cell and is announced as a video
                                                    // whatever its type.
                                                    foodItem.media?.firstOrNull()
                                                        ?.url?.let {
                                                            // get first media available
                                                            list.removeAll { cell -> cell is MediaImageCell || cell is DummyCell }
                                                            checkForVideo(it)
                                                        }
                                                }

                                                is ExploreFood -> {
                                                    updateExploreFoodItem(
                                                        food,
                                                        foodItem,
                                                        list,
                                                        headerIndex,
                                                        cel
                                                    )
                                                }
                                            }

                                            // document cell
                                            list.removeAll { cell -> cell is DocumentCell }
                                            val docIndex = list.indexOfFirst { cell ->
                                                cell is AddServingCell
                                            }

                                            cel.food.getDocumentList()?.let { docList ->
                                                if (docList.isNotEmpty() && docIndex > -1) {
                                                    list.addAll(
                                                        docIndex + 1,
                                                        getDocumentCell(docList)
                                                    )
                                                }
                                            }

                                            // change ref
                                            cel.list = qtyList.toMutableList()
                                            if (!cel.list
                                                    .contains(cel.selectedSpinner)
                                            ) {
                                                cel.list.firstOrNull()
                                                    ?.let { it2 -> cel.selectedSpinner = it2 }
                                            }

                                            // ingredients cell
                                            list.removeAll { cell ->
                                                cell is TitleCell || cell is IngredientsTitleCell ||
                                                    cell is IngredientsContentCell || cell is PointDescCell
                                            }
                                            var collection = cel.food.ingredientsV2()
                                            if (!collection.isNullOrEmpty()) {
                                                list.addAll(getIngredientsV2Cell(collection))
                                            } else {
                                                val ingredients = cel.food.ingredients()
                                                if (!ingredients.isNullOrEmpty()) {
                                                    list.addAll(getIngredientsCell(ingredients))
                                                }
                                            }

                                            // steps to prepare cell
                                            val lst = cel.food.stepsToPrepare()
                                            // Only a null steps list is skipped; an empty one
                                            // still adds a lone title.
                                            if (lst != null) {
                                                list.addAll(getStepsCell(lst))
                                            }

                                            // update macros
                                            list.filterIsInstance<NutritionInfoCell>()
                                                .firstOrNull()?.let {
                                                    foodItem.tMacros?.let { mro ->
                                                        it.macros = mro
                                                    }
                                                    foodItem.tMacrosPercent?.let { mros ->
                                                        it.macrosInPercent = mros
                                                    }
                                                }
                                            cellLD.postValue(list)
                                            cellUpdateLD.postValue(cel)
                                        }
                                    libraryFoodLD.postValue(foodItem)
                                }
                            }
                        }

                        is Result.Failure -> {
                            libraryFoodLD.postValue(null)
                        }
                    }
                }
            }
    }

    /**
     * Copies the fetched content onto an explore food and refreshes its header and media cell in
     * the list. Missing ingredient lists become empty lists.
     */
    internal fun updateExploreFoodItem(
        food: ExploreFood,
        foodItem: SearchFoodItem,
        list: MutableList<Cell>,
        headerIndex: Int,
        cel: AddServingCell
    ) {
        food.duration = foodItem.duration
        food.ingredients = foodItem.ingredients ?: emptyList()
        food.ingredientsV2 = foodItem.ingredientsv2 ?: emptyList()
        food.steps = foodItem.steps
        food.document = foodItem.document
        food.eDescription = foodItem.desc
        food.steps_locales = foodItem.steps_locales
        food.displayNameLocales = foodItem.title_locales
        food.descriptionLocales = foodItem.description_locales

        // update title and description
        if (headerIndex > -1) {
            // cel.food is the food just updated, so the header shows the fetched title,
            // description and duration.
            list[headerIndex] = FoodDetailHeaderCell(
                cel.food.getName(),
                cel.food.getDescription(),
                cel.food.getCookingDuration()
            )
        }
        // media cell
        foodItem.media?.firstOrNull { !it.url.isNullOrEmpty() }?.let { i ->
            // remove the previous media cells from the list
            list.filterIsInstance<MediaImageCell>()
                .firstOrNull()
                ?.let { i2 -> list.remove(i2) }
            list.filterIsInstance<DummyCell>()
                .firstOrNull()
                ?.let { i2 -> list.remove(i2) }

            i.resolveUrl { url ->
                var videoUrl: String? = null
                var imageUrl: String? = url

                // Image media keep the resolved url as a picture; any other type is treated as a
                // video.
                if (i.type == MediaEnums.IMAGE.value)
                    videoUrl = null
                else {
                    imageUrl = null
                    videoUrl = url
                }

                when {
                    // A video is only announced and not added to the list; a picture or
                    // placeholder goes to position 0.
                    !videoUrl.isNullOrEmpty() -> {
                        checkForVideo(videoUrl!!)
                    }

                    !imageUrl.isNullOrEmpty() -> {
                        list.add(0, MediaImageCell(imageUrl!!, true))
                    }

                    else -> list.add(0, DummyCell())
                }
            }
        }
    }

    /**
     * Copies the fetched search data onto the food held by the picker. It refreshes the header,
     * adds the amount-based option when the server gives a serving size, and swaps the media cell.
     */
    internal fun updateSearchFoodItem(
        food: SearchFoodItem,
        foodItem: SearchFoodItem,
        headerIndex: Int,
        list: MutableList<Cell>,
        cel: AddServingCell,
        qtyList: MutableSet<Serving>
    ) {
        food.duration = foodItem.duration
        food.ingredients = foodItem.ingredients
        food.ingredientsv2 = foodItem.ingredientsv2
        food.steps = foodItem.steps
        food.steps_locales = foodItem.steps_locales
        food.tMacrosPercent = foodItem.tMacrosPercent
        food.tServingSize = foodItem.tServingSize
        food.tServingUnit = foodItem.tServingUnit
        food.tServingType = foodItem.tServingType
        food.tServing = foodItem.tServing
        food.tMacros = foodItem.tMacros
        food.document = foodItem.document

        food.title = foodItem.title
        food.desc = foodItem.desc
        food.title_locales = foodItem.title_locales
        food.description_locales = foodItem.description_locales

        // update title and description
        if (headerIndex > -1) {
            list[headerIndex] = FoodDetailHeaderCell(
                cel.food.getName(),
                cel.food.getDescription(),
                cel.food.getCookingDuration()
            )
        }
        // without a serving type the serving size is ignored
        if (foodItem.tServingType.isNullOrEmpty())
            food.tServingSize = 0.0

        // The "dummy_id" option is added only once; qtyList already holds the cell's options,
        // including any made by generateCells.
        if ((food.tServingSize ?: 0.0) > 0.0 && qtyList.find { it.id == "dummy_id" } == null) {
            val finalServing = Serving(
                "dummy_id",
                cel.food.getServingUnit().localUnit(),
                food.tServingSize,
                macros = cel.food.getServing().macros ?: Macros(),
                selectedType = ConsumptionType.SERVING_SIZE.getValue()
            )
            // update the plain serving option and add the serving size option
            qtyList.find { it.id == "serving" || it.label == "serving" }
                ?.apply {
                    servingSize = food.tServingSize
                }
            qtyList.add(finalServing)
        }
        // media cell
        foodItem.media?.firstOrNull { !it.url.isNullOrEmpty() }?.let { i ->
            // remove the previous media cells from the list
            list.filterIsInstance<MediaCell>().firstOrNull()?.let { i2 -> list.remove(i2) }
            list.filterIsInstance<DummyCell>().firstOrNull()?.let { i2 -> list.remove(i2) }
            i.resolveUrl { url ->
                var videoUrl: String? = null
                var imageUrl: String? = url

                if (i.type == MediaEnums.IMAGE.value)
                    videoUrl = null
                else {
                    imageUrl = null
                    videoUrl = url
                }

                when {
                    !videoUrl.isNullOrEmpty() -> {
                        list.filterIsInstance<MediaImageCell>()
                            .firstOrNull()
                            ?.let { i2 -> list.remove(i2) }
                        checkForVideo(videoUrl!!)
                    }

                    !imageUrl.isNullOrEmpty() -> {
                        list.add(0, MediaImageCell(imageUrl!!, true))
                    }

                    else -> list.add(0, DummyCell())
                }
            }
        }
    }

    /**
     * Starts empty and is replaced by a deep copy on each successful favorites update;
     * toggleBookmark edits this copy and saves it.
     */
    var mFavoriteInfoWrap: FavoriteInfoWrap = FavoriteInfoWrap.makeWrap(HashMap())
    val mFavoriteLive =
        MutableLiveData<Event<Boolean>>()

    /**
     * mFavoriteLive fires only on success, even when the data is not a FavoriteInfoWrap.
     */
    fun onFavoritesObserved(fav: Resource<BaseAppInfoWrap>?) {
        if (fav?.isSuccessful() == true) {
            (fav.data() as? FavoriteInfoWrap)?.let { wrap ->
                mFavoriteInfoWrap = wrap.deepCopy()
            }
            mFavoriteLive.postValue(Event(true))
        }
    }

    val mVideoUrlLive =
        MutableLiveData<Event<String>>()

    /**
     * Adds the id to the list for the type, or removes it if already there; an absent type gets a
     * new list holding the id. The result is saved through AppInfoRepository and observers are
     * signalled. The defaults are the current food's id, or "" without a food, and the recipes
     * type.
     */
    fun toggleBookmark(
        id: String = food?.id() ?: "",
        type: String = ExploreEntryType.FOOD_RECIPES.getValue()
    ) {
        if (mFavoriteInfoWrap.data[type] != null) {
            if (mFavoriteInfoWrap.data[type]?.contains(id) == true) {
                (mFavoriteInfoWrap.data[type] as MutableList<String>).remove(id)
            } else {
                (mFavoriteInfoWrap.data[type] as MutableList<String>).add(id)
            }
        } else {
            mFavoriteInfoWrap.data[type] = mutableListOf(id)
        }
        AppInfoRepository.update(mFavoriteInfoWrap)
        mFavoriteLive.postValue(Event(true))
    }

    /**
     * Reports false when there is no recipes list; with no current food it checks for "".
     */
    fun isRecipeFavorite(): Boolean =
        mFavoriteInfoWrap.data[ExploreEntryType.FOOD_RECIPES.getValue()]
            ?.toMutableList()
            ?.contains(food?.id() ?: "") ?: false


    /**
     * Puts the playable Vimeo link (null when the resource has no data) on the first MediaCell. It
     * then reposts the same list so observers are notified; nothing happens before the first list
     * exists.
     */
    inner class VimeoObserver : Observer<Resource<VimeoConfig>> {
        override fun onChanged(t: Resource<VimeoConfig>?) {
            if (cellLD.value != null) {
                cellLD.value?.filterIsInstance<MediaCell>()
                    ?.getOrNull(0)
                    ?.videoUrl = t?.data()?.playableLink
                cellLD.postValue(cellLD.value)
            }
        }

    }

    /**
     * Only announces the link through mVideoUrlLive; no video cell is created here.
     */
    fun checkForVideo(videoUrl: String) {
        mVideoUrlLive.postValue(Event(videoUrl))
    }
}
