/*
 * Shows one onboarding question as a vertical list of selectable tiles, optionally followed by a
 * cell where the user types a new answer, and saves the chosen answers through the shared view
 * model. viewInitialization loads the question for the index passed to newInstance, and setData
 * turns its options and earlier answers into cells. The adapter callbacks then change the same
 * cell list, the question's optionsList and the stored array of user-typed entries together. Tile
 * cells and options share indices, with any add cell kept last, so the index lookups in delete,
 * edit and save stay aligned. After each change checkIsDataSelected tells the host activity, which
 * must implement OnDataSelected and OnDataUpdated, whether an answer is chosen.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.cell.TileAddCell
import com.seltafen.fitness.modules.profile.onboarding.cell.TileCell
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataSelected
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataUpdated
import com.seltafen.fitness.modules.profile.onboarding.model.layoutModels.TileAddModel
import com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments.AbstractTileFragment
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.helper.KeyboardVisibilityDetector
import com.seltafen.fitness.ui.helper.KeyboardVisibilityListener
import com.seltafen.fitness.ui.onboarding.adapter.TileAdapter
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.QuestionType
import com.seltafen.repository.data.SUBTYPES

/**
 * Acts as its own adapter click, edit and keyboard listener, so the callbacks below all run
 * against this fragment's state.
 */
class TileFragment : AbstractTileFragment(),
    TileAdapter.ItemButtonClick, TileAdapter.OnTileItemEdited,
    KeyboardVisibilityListener {

    lateinit var rvAdapter: TileAdapter
    /**
     * Question being shown; assigned in viewInitialization and read by most methods here, so it
     * must be set before setData runs.
     */
    lateinit var tileData: OnBoardingViewModel.OnBoardingDataModel
    /**
     * Entries the user typed in this fragment instance, merged with savedOtherArr before being
     * stored under the question title.
     */
    private var addOtherArray: ArrayList<String> = ArrayList()
    /**
     * Copy of the user-typed entries stored under the question title; delete and edit reload it
     * before changing it.
     */
    private var savedOtherArr: ArrayList<String> = ArrayList()
    /**
     * Nullable because arguments?.getInt yields null when the fragment has no arguments.
     */
    private var currentFragmentIndex: Int? = 0
    /**
     * Cells for the list: one TileCell per option in optionsList order, plus a TileAddCell at the
     * end when enableUserText is set. The fragment changes it and then notifies rvAdapter.
     */
    val list = mutableListOf<Cell>()
    /**
     * Option texts of the clicked tiles, cleared and refilled on each save.
     */
    private var value = ArrayList<String>()
    /**
     * Text typed in the add cell but not yet turned into a tile; the scroll listener or the save
     * commits it.
     */
    private var addedText: String = ""
    /**
     * Last tile index reported by onCurrentTileSelected.
     */
    private var currentTilePos = 0
    private var isScrolling = false


    /**
     * Runs in a fixed order: the question must be loaded into tileData and, for gender, its
     * options replaced before setData builds cells from them. Selection is reported false first,
     * so a question with no tiles still starts as not selected.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        activity?.let {
            KeyboardVisibilityDetector.setKeyboardVisibilityListener(it, this)
        }
        // Defaults to 0 when the key is missing.
        currentFragmentIndex = arguments?.getInt("currentFragmentIndex", 0)

        currentFragmentIndex?.let {
            tileData = getData(currentFragmentIndex!!)
        }

        // Gender options come from localized strings instead of the stored list, so stored answers
        // must be mapped with getTempValue to match them.
        if(tileData.subType==SUBTYPES.GENDER.value){
            val ss: Array<String>? = arrayOf(
                getString(R.string.genderMale),
                getString(R.string.genderFemale)
            )
            tileData.optionsList = mutableListOf(*ss!!)

            // Without trainer features the "other" option is offered as well
            val allowsOtherGender=(TrainerRepository.trainer?.trainer?.features?.allowsOtherGender)?:true
            if(allowsOtherGender) {
                tileData.optionsList?.add(getString(R.string.genderOther))
            }

        }

        // Keeps the soft keyboard from opening on its own when the tiles appear.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        (activity as OnDataSelected).onDataSelected(false)
        setData()
        checkIsDataSelected()

        finalizeKeyboardState()
    }

    /**
     * The skip flag is removed after being read, so only the first view setup after newInstance
     * sees it; later setups of the same fragment hide the keyboard.
     */
    private fun finalizeKeyboardState() {
        val isSkipping = arguments?.getBoolean("is_skipping", false) ?: false
        arguments?.remove("is_skipping")
        if(!isSkipping) {
            KeyboardUtil.alwaysHideKeyboard(activity)
        }

    }

    private fun setData() {
        // Entries typed on an earlier visit are stored under the question title and added to the
        // options here, so they reappear as tiles.
        savedOtherArr = getArray(tileData.title.toString())

        if (savedOtherArr.isNotEmpty()) {
                for (i in savedOtherArr.indices) {
                    if (tileData.optionsList!!.contains(savedOtherArr[i]).not()) {
                        tileData.optionsList!!.addAll(
                            tileData.optionsList!!.size,
                            savedOtherArr
                        )
                    }

                }
        }

        // The list lives as long as the fragment instance, so cells are built only the first time;
        // later view setups reuse them with their selection state.
        if (list.isEmpty() && tileData.optionsList != null) {
            for (i in tileData.optionsList!!.indices) {

                // A stored value counts when its mapped form equals the option; for example, a
                // stored gender value "Female" matches the localized female label.
                if (tileData.valueList.isNullOrEmpty().not() && tileData.valueList!!.any { getTempValue(it) == tileData.optionsList!![i] }) {
                    // Option that was chosen before
                    list.add(
                        TileCell(
                            TileAddModel(
                                tileData.optionsList!![i],
                                true,
                                "",
                                "",
                                tileData.type,
                                false
                            ),
                            true
                        )
                    )
                    (activity as OnDataSelected).onDataSelected(true)
                } else { // Insert new entries
                    list.add(
                        TileCell(
                            TileAddModel(
                                tileData.optionsList!![i],
                                false,
                                "",
                                "",
                                tileData.type,
                                false
                            ),
                            false,
                            true
                        )
                    )

                }
            }

            // Add chosen values that are not among the options
            for (value in tileData.valueList ?: ArrayList()) {

                // Stored answers that match no option, such as earlier typed text, get a new
                // option appended and a selected, user-added tile, which keeps both lists aligned.
                val tempValue = getTempValue(value)
                val isOptionsListContainsTempValue =
                    (tileData.optionsList?.contains(tempValue) == true)

                if (!isOptionsListContainsTempValue) {
                    tileData.optionsList?.add(tempValue)
                    list.add(
                        TileCell(
                            TileAddModel(
                                tempValue,
                                true,
                                "",
                                "",
                                tileData.type,
                                !isOptionsListContainsTempValue
                            ),
                            true
                        )
                    )
                    (activity as OnDataSelected).onDataSelected(true)
                }
            }

            // The add cell goes last; onItemAdd and checkIsDataSelected rely on that position.
            if (tileData.enableUserText) {
                list.add(TileAddCell())

            }

        }
        rvAdapter = TileAdapter(list, this, this)
        val rvTile = requireView().findViewById<RecyclerView>(R.id.rvTile)
        rvTile.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        rvTile.adapter = rvAdapter
        requireView().findViewById<AppCompatTextView>(R.id.tvHeader).text = tileData.title


        // Passes the adapter the array the view model holds for this title.
        rvAdapter.updateArray(viewModel.getArrayList(tileData.title))

        rvTile.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE
                val lm = recyclerView.layoutManager as LinearLayoutManager
                val pos = lm.findLastVisibleItemPosition()

                val adapter = recyclerView.adapter as TileAdapter

                // When the scroll state changes and the last visible item is no longer the add
                // cell, pending typed text is committed as a new tile. Text typed before the add
                // cell was scrolled away therefore becomes a tile instead of waiting in addedText.
                if(adapter.items[pos] is TileAddCell==false){
                    if(tileData.type==QuestionType.SINGLE_SELECT.value || tileData.type==QuestionType.MULTI_SELECT.value){
                        if(addedText.isEmpty().not()){
                            onItemAdd(addedText)
                            addedText=""
                        }
                    }
                }

                checkIsDataSelected()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })
    }

    /**
     * Maps a stored answer to the text shown on tiles. For gender, the three stored keys map to
     * localized labels and any other value maps to the male label; other subtypes pass through
     * unchanged. saveDataToFirestore applies the reverse mapping.
     */
    private fun getTempValue(valueListValue: String): String {
        return when (tileData.subType) {
            SUBTYPES.GENDER.value -> {
                when (valueListValue) {
                    "Male" -> getString(R.string.genderMale)
                    "Female" -> getString(R.string.genderFemale)
                    "Prefer not to say" -> getString(R.string.genderOther)

                    else -> getString(R.string.genderMale)
                }
            }
            else->{
                valueListValue
            }
        }
    }


    /**
     * Reports true as soon as a clicked tile is found and false after each unclicked item, so the
     * last report is false when no tile is clicked. Nothing is reported for other question types
     * or an empty list.
     */
    private fun checkIsDataSelected() {
        /* To check any value Is Selected in List*/
        when (tileData.type) {
            QuestionType.PROFILE.value, QuestionType.SINGLE_SELECT.value -> {
                for (i in list.indices) {
                    if (list[i] is TileCell) {
                        if ((list[i] as TileCell).buttonClicked) {
                            (activity as OnDataSelected).onDataSelected(true)
                            return
                        }
                    }
                    (activity as OnDataSelected).onDataSelected(false)
                }
            }
            QuestionType.MULTI_SELECT.value -> {
                val addCellPresent = tileData.enableUserText
                // Excludes the add cell; with three tiles and an add cell the size is 4, so
                // indices 0 to 2 are checked.
                val userSpecificDataListSize = list.size - (if (addCellPresent) 1 else 0)
                for (i in 0 until userSpecificDataListSize) {
                    if (list[i] is TileCell) {
                        if ((list[i] as TileCell).buttonClicked) {
                            (activity as OnDataSelected).onDataSelected(true)
                            return
                        }
                    }
                    (activity as OnDataSelected).onDataSelected(false)
                }
            }
        }

    }

    /**
     * Single choice and profile questions keep one tile clicked, the tapped one; multi-select
     * toggles the tapped tile instead.
     */
    override fun onItemClick(position: Int, isUserAdded: Boolean) {
        /*To update adapter in case of PROFILE OR SINGLE VALUE*/
        when (tileData.type) {
            QuestionType.PROFILE.value, QuestionType.SINGLE_SELECT.value -> {

            for (i in list.indices) {
                if (list[i] is TileCell) {
                    if (i == position) {
                        (list[i] as TileCell).buttonClicked = true
                    } else
                        (list[i] as TileCell).buttonClicked = false
                }
            }
            rvAdapter.updateArray(viewModel.getArrayList(tileData.title))
        }
        /*To update adapter in case of MULTI*/
            QuestionType.MULTI_SELECT.value -> {
                (list[position] as TileCell).buttonClicked =
                    !(list[position] as TileCell).buttonClicked
                // Only the toggled row is redrawn.
                rvAdapter.notifyItemChanged(position)
            }

        }

        checkIsDataSelected()
    }


    /**
     * Adds typed text as a clicked tile just before the add cell, records it among the stored
     * entries and appends it to optionsList. The add cell has no option, so appending keeps tile
     * and option indices equal.
     */
    override fun onItemAdd(value: String) {
        // Size before the insert; when the add cell is present it moves to this index afterwards.
        // Example: three tiles plus the add cell give size 4, the new tile goes to index 3 and the
        // add cell to index 4.
        val selectID = list.size
        val addCellPresent = tileData.enableUserText
        val addCellList = list.size - (if (addCellPresent) 1 else 0)

        when (tileData.type) {
            QuestionType.PROFILE.value, QuestionType.SINGLE_SELECT.value -> {
                /*To clear the previous selection*/
                for (i in list.indices) {
                    if (list[i] is TileCell) {
                        (list[i] as TileCell).buttonClicked = false
                    }
                }
                /*To add value to the saved array list*/
                if (savedOtherArr.isNotEmpty()) {
                    // Earlier stored entries are merged in without duplicates first, so saving
                    // this array keeps them.
                    addOtherArray.addAll(savedOtherArr.filterNot { addOtherArray.contains(it) })
                    addOtherArray.add(value)
                } else {
                    addOtherArray.add(value)
                }
                saveArray(
                    addOtherArray,
                    tileData.title
                ) /*To add cell to the adapter*/

                list.add(
                    addCellList,
                    TileCell(
                        TileAddModel(
                            value,
                            true,
                            "",
                            "",
                            isUserAdded = true,
                            isSelected = true
                        ),
                        true,
                        false
                    )
                )
                tileData.optionsList?.add(value)

                /*TO hide keyboard and tick mark*/
                for (i in list.indices) {
                    // Deselects the add cell, which sits at selectID after the insert.
                    if(list[i] is TileAddCell){
                        (list[selectID] as TileAddCell).isSelected = false

                    }
                }

                rvAdapter.updateArray(viewModel.getArrayList(tileData.title))
            }
            // Unlike single choice, existing selections are kept and the new tile is added as
            // clicked.
            QuestionType.MULTI_SELECT.value -> {
                if (savedOtherArr.isNotEmpty()) {
                    addOtherArray.addAll(savedOtherArr.filterNot { addOtherArray.contains(it) })
                    addOtherArray.add(value)
                } else {
                    addOtherArray.add(value)
                }

                saveArray(
                    addOtherArray,
                    tileData.title
                )

                /*To add cell to the adapter*/
                list.add(
                    addCellList,
                    TileCell(
                        TileAddModel(
                            value,
                            true,
                            "",
                            "",
                            isUserAdded = true,
                            isSelected = false
                        ), true
                    )
                )
                tileData.optionsList?.add(value)

                /*TO hide keyboard and tick mark*/
                (list[selectID] as TileAddCell).isSelected = false

                rvAdapter.updateArray(viewModel.getArrayList(tileData.title))
                // Redraws the last row, which is the add cell when one is present.
                rvAdapter.notifyItemChanged(list.size - 1)
            }
        }
        checkIsDataSelected()
    }


    /**
     * Removes the tile at pos and the option at the same index, and drops that text from both
     * entry arrays before storing them, so the deleted entry does not come back on the next visit.
     */
    override fun onItemDelete(pos: Int) {
        /*Retrieve saved data from arrayList*/
        savedOtherArr = getArray(tileData.title)

        /*To remove value from the added value list*/
        if (addOtherArray.isNotEmpty()) {
            val item: String? = (tileData.optionsList)?.get(pos)
            if (addOtherArray.contains(item)) {
                addOtherArray.remove(item)
            }
        }
        val item: String? = (tileData.optionsList)?.get(pos)
        if (savedOtherArr.contains(item)) {
            savedOtherArr.remove(item)
        }
        saveArray(
            savedOtherArr,
            tileData.title
        )

        // Cell and option are removed at the same index to keep them aligned.
        list.removeAt(pos)
        tileData.optionsList?.removeAt(pos)
        rvAdapter.notifyItemRemoved(pos)
        rvAdapter.updateArray(viewModel.getArrayList(tileData.title))
        checkIsDataSelected()

    }

    /**
     * Replaces the tile at pos with a clicked, user-added tile holding the new text and swaps the
     * old text for the new one in both entry arrays. The stored array is written only when it held
     * the old text. A pos of -1 changes nothing but still refreshes the adapter.
     */
    override fun onItemEdited(value: String, pos: Int, oldData: String) {
        if (pos != -1) {
            // Retrieve saved savedOtherArr
            savedOtherArr = getArray(tileData.title)

            list[pos] =
                TileCell(
                    TileAddModel(
                        value,
                        true,
                        "",
                        "",
                        isUserAdded = true,
                        isSelected = false
                    ), true
                )
            tileData.optionsList?.set(pos, value)

            /*To swap the value in the added value list*/
            if (addOtherArray.contains(oldData)) {
                val index: Int = addOtherArray.indexOf(oldData)
                addOtherArray[index] = value
            }

            /*To swap the value in the SavedArray List*/
            if (savedOtherArr.contains(oldData)) {
                val index: Int = savedOtherArr.indexOf(oldData)
                savedOtherArr[index] = value
                saveArray(savedOtherArr, tileData.title)
            }
        }
        rvAdapter.updateArray(savedOtherArr)
        checkIsDataSelected()

    }

    /**
     * Works like onItemClick but redraws the whole list: for single choice every tile's isSelected
     * is set, while only the chosen tile is clicked and marked user-added; multi-select toggles
     * the tile.
     */
    override fun onCurrentTileSelected(pos: Int) {
        currentTilePos = pos

        when (tileData.type) {
            QuestionType.PROFILE.value, QuestionType.SINGLE_SELECT.value -> {
                /*To get TileCell from the itemList*/
                for (i in list.indices) {
                    if (list[i] is TileCell) {
                        if (i == currentTilePos) {
                            (list[i] as TileCell).buttonClicked = true
                            (list[i] as TileCell).tileAddData.isSelected = true
                            (list[i] as TileCell).tileAddData.isUserAdded = true
                        } else {
                            (list[i] as TileCell).buttonClicked = false
                            (list[i] as TileCell).tileAddData.isSelected = true

                        }
                    }
                }
                rvAdapter.notifyDataSetChanged()
            }
            QuestionType.MULTI_SELECT.value -> {
                (list[currentTilePos] as TileCell).buttonClicked =
                    !(list[currentTilePos] as TileCell).buttonClicked
                rvAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Buffers typed text without creating a tile; the scroll listener or saveDataToFirestore
     * commits it.
     */
    override fun onAddTextChanged(value: String) {
        addedText = value
        checkIsDataSelected()
    }

    /**
     * When the keyboard hides, the add cell, if it is last, loses its selected state and is
     * redrawn.
     */
    override fun onKeyboardVisibilityChanged(keyboardVisible: Boolean) {
        if (!keyboardVisible && list.isNotEmpty() && list.last() is TileAddCell) {
            (list.last() as TileAddCell).isSelected = false
            rvAdapter.notifyItemChanged(list.size - 1)
        }
    }


    /**
     * Commits pending text, collects the option texts of clicked tiles, saves them under the
     * question id and moves on. An empty selection shows a toast, but the save and the move to the
     * next step still run.
     */
    fun saveDataToFirestore() {

        if ((tileData.type == QuestionType.SINGLE_SELECT.value || tileData.type == QuestionType.MULTI_SELECT.value)) {
            if (addedText.isEmpty().not()) {
                onItemAdd(addedText)
                addedText = ""
            }
        }

        value.clear()
        for (i in list.indices) {
            if (list[i] is TileCell) {
                if ((list[i] as TileCell).buttonClicked) {
                    // Relies on tile index i matching optionsList index i.
                    tileData.optionsList?.let { value.add(it[i]) }
                }
            }
        }

        /* showToast message when user press continue without selecting any value*/
        if (value.isEmpty()) {
            showToast(getString(R.string.please_enter_something))
        }

        // tempValue refers to the same list as value, so the gender mapping below changes value
        // too.
        val tempValue = value
        if (tileData.subType == SUBTYPES.GENDER.value) {
            // Reverses getTempValue for the first answer: the localized female label becomes
            // "Female", and an unmatched label becomes "Male".
            tempValue[0]=when (tempValue.first()) {
                getString(R.string.genderMale) -> "Male"
                getString(R.string.genderFemale) -> "Female"
                getString(R.string.genderOther) -> "Prefer not to say"
                else -> "Male"
            }
        }

        viewModel.saveOnboardingValuesToFirestore(
            tileData.id,
            tempValue
        )

        // Gender is also written as a profile field and into the cached user data.
        if (tileData.subType == SUBTYPES.GENDER.value) {
            viewModel.saveProfileValuesInFirestore(SUBTYPES.GENDER.value, tempValue[0])
            viewModel.userData.data()?.profile?.gender=tempValue[0]
        }


        startNext()
    }

    /**
     * Tells the host activity that the answer is saved.
     */
    private fun startNext() {
        (activity as OnDataUpdated).setOnDataUpdated()
    }

    override fun getLayoutRes(): Int {
        return R.layout.tile_fragment
    }

    companion object {
         /**
          * Both arguments are read back in viewInitialization and finalizeKeyboardState;
          * isSkipping defaults to false, which hides the keyboard on the first setup.
          */
         fun newInstance(currentFragmentIndex: Int,isSkipping:Boolean=false): TileFragment {
            val tileFragment = TileFragment()
            val bundle = Bundle()
            bundle.putInt("currentFragmentIndex", currentFragmentIndex)
             bundle.putBoolean("is_skipping",isSkipping)
            tileFragment.arguments = bundle
            return tileFragment
        }
    }


}
