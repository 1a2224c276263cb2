/*
 * Bottom sheet that shows a scrolling LoopView wheel of strings and reports the chosen index to a
 * listener. Callers build it with newInstance and then call the setters, which only store values.
 * Those values are read once in viewInitialization, so setters called after the view is set up do
 * not change the wheel. setListItems and addListener must both be called before the dialog is
 * shown, because items and itemListener are lateinit and reading them unset throws. Tapping Done
 * dismisses the sheet and passes selectedPosition, which starts at 0 and follows the wheel's
 * listener.
 */
package com.seltafen.fitness.ui.wheelview

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseBottomSheetDialogFragment
import com.seltafen.fitness.ui.core.BaseViewModel
import com.weigan.loopview.LoopView
import org.koin.androidx.viewmodel.ext.android.viewModel

class WheelViewDialog : BaseBottomSheetDialogFragment<BaseViewModel>() {

     /**
      * Koin resolves the view model lazily, and the viewModel override below reads it on first
      * access.
      */
     private val viewModelLazy: Lazy<BaseViewModel> = viewModel()

    /**
     * Index into items of the current wheel entry; it stays 0 if the user never scrolls, so Done
     * then reports the first item.
     */
    private var selectedPosition: Int = 0
    private var itemFont: Float = 23F
    private var listItemTypeface: Typeface? = null
    private lateinit var items: List<String>
    private lateinit var itemListener: IWheelItemSelect
    private var title: String? = null
    /**
     * These color fields hold color resource ids, not color ints; null means initListItems uses
     * its default resource.
     */
    private var centerTextColor: Int? = null
    private var outerTextColor: Int? = null
    private var dividerColor: Int? = null

    override fun getLayoutRes(): Int {
        return R.layout.wheelview_layout
    }

    override fun getTheme(): Int {
        return R.style.Widget_AppTheme_BottomSheet
    }

    override val viewModel: BaseViewModel get() {
       return viewModelLazy.value
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        isCancelable = true
        initViews()
        initListItems()
        setClickListener()
    }

    private fun initViews() {
        // If setTitle was never called, title is null and the TextView is given null text.
        requireView().findViewById<TextView>(R.id.tv_title).text = title
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setListItems(items: List<String>) {
        this.items = items
    }

    fun addListener(listener: IWheelItemSelect) {
        this.itemListener = listener
    }

    fun setListItemFont(fontValue: Float) {
        this.itemFont = fontValue
    }

    fun setListItemFontFamily(typeface: Typeface)   {
        this.listItemTypeface = typeface
    }

    fun setCenterTextColor(centerColor: Int)   {
        this.centerTextColor = centerColor
    }

    fun setOuterTextColor(outerColor: Int)   {
        this.outerTextColor = outerColor
    }

    fun setDividerColor(dividerColor: Int)   {
        this.dividerColor = dividerColor
    }

    private fun initListItems() {
        // The fallback font is written back to the field, so any later read sees it as already
        // set.
        this.listItemTypeface = listItemTypeface ?: ResourcesCompat.getFont(requireContext(), R.font.montserratmedium)
        // Colors given through the setters are color resource ids and get resolved here
        val resolvedCenterTextColor = centerTextColor?.let {
            ContextCompat.getColor(requireContext(), it)
        } ?: ContextCompat.getColor(requireContext(), R.color.black_three)
        val resolvedOuterTextColor = outerTextColor?.let {
            ContextCompat.getColor(requireContext(), it)
        } ?: ContextCompat.getColor(requireContext(), R.color.black_three_40)
        val resolvedDividerColor = dividerColor?.let {
            ContextCompat.getColor(requireContext(), it)
        } ?: ContextCompat.getColor(requireContext(), R.color.colorGray)
        val loopView = requireView().findViewById<LoopView>(R.id.loopView)
        loopView.setTypeface(listItemTypeface)
        loopView.setListener {
            selectedPosition = it
        }
        // Each color was just resolved to a value or its default.
        loopView.setOuterTextColor(resolvedOuterTextColor)
        loopView.setCenterTextColor(resolvedCenterTextColor)
        loopView.setDividerColor(resolvedDividerColor)
        loopView.setTextSize(itemFont)

        // Items are set after all styling, and this reads items, which throws if setListItems was
        // never called.
        requireView().findViewById<LoopView>(R.id.loopView)
            .setItems(items)
    }

    private fun setClickListener() {
        requireView().findViewById<TextView>(R.id.tv_done).setOnClickListener {
            // Dismissal is requested before the listener runs, so the callback fires while the
            // sheet is already closing.
            this.dismiss()
            itemListener.onItemSelected(selectedPosition)
        }
    }

    interface IWheelItemSelect {
        fun onItemSelected(position: Int)
    }

    companion object {
        fun newInstance(): WheelViewDialog {
            return WheelViewDialog()
        }
        val TAG: String = WheelViewDialog::class.java.simpleName
    }
}
