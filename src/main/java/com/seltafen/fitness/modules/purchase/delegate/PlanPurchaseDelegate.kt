/*
 * Shows a purchasable plan as a card in a RecyclerView list through the AdapterDelegates library,
 * and reports taps back to the screen through two callbacks. isForViewType claims PlanPurchaseCell
 * items, and onCreateViewHolder inflates the card layout. onBindViewHolder first sizes and spaces
 * the card, either as a carousel card or as a full-width row, and then hands off to the holder's
 * bind. bind fills the title and description, wires the card tap, builds the price pill from the
 * first plan option and loads the image. The constructor's isHorizontal flag and color are shared
 * by every holder this delegate creates.
 */
package com.seltafen.fitness.modules.purchase.delegate

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.purchase.cell.PlanOptionsCell
import com.seltafen.fitness.modules.purchase.cell.PlanPurchaseCell
import com.seltafen.fitness.modules.purchase.cell.bottomLeft
import com.seltafen.fitness.modules.purchase.cell.bottomRight
import com.seltafen.fitness.modules.purchase.cell.topLeft
import com.seltafen.fitness.modules.purchase.cell.topRight
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.core.TrainerRepository
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlin.math.roundToInt

/**
 * isHorizontal affects both card sizing and text line limits. color is a hex string without the
 * leading '#'. It is read once, when the delegate is built, from the trainer's best-value colour,
 * and it falls back to "000000" (black) when there is no trainer or no colour.
 */
class PlanPurchaseDelegate(
    val onCellClicked: (cell: Cell) -> Unit,
    val onOptionClicked: (cell: Cell, option: PlanOptionsCell) -> Unit,
    val isHorizontal: Boolean = false,
    val color: String = TrainerRepository.trainer?.getBestValueColor()?.replace("#", "")
        ?: "000000",
) :
    AbsListItemAdapterDelegate<PlanPurchaseCell, Cell, PlanPurchaseDelegate.CellFormInputViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CellFormInputViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.cell_pack, parent, false)
        return CellFormInputViewHolder(view)
    }

    /**
     * Any other Cell type is left for the adapter's other delegates.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is PlanPurchaseCell
    }

    override fun onBindViewHolder(
        item: PlanPurchaseCell,
        holder: CellFormInputViewHolder,
        payloads: MutableList<Any>
    ) {
        val cellPadding =
            holder.itemView.context.resources.getDimensionPixelOffset(R.dimen.dimen_14)
        val horizontalPadding =
            holder.itemView.context.resources.getDimensionPixelOffset(R.dimen.card_margin_start)

        // This cast assumes the card is attached to a RecyclerView. The width change below writes
        // to this same params object, so the reassignment later applies both the width and the
        // margins.
        val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
        //If item cell is under list fill width config then we consider it under carousal list
        if (isHorizontal && item.fillWidth != true) {
            // The card is 85% of the screen width, and the image height keeps a 1.6:1 ratio to it.
            // For example, a 1080 px screen gives a 918 px card and a 918 / 1.6 = 573.75 image
            // height, which rounds to 574 px.
            val parentWidth = getScreenWidth()
            holder.itemView.layoutParams.width = (parentWidth * 0.85).toInt()
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivPackImage).layoutParams.height =
                (holder.itemView.layoutParams.width / 1.6).roundToInt()
            (holder.itemView as CardView).cardElevation = 8f
            // Carousel cards get no side margins, only top and bottom spacing.
            layoutParams.setMargins(
                0,
                cellPadding,
                0,
                cellPadding
            )
        } else {
            // Vertical or fill-width cells keep the standard side inset so they line up with the
            // other cards in the list.
            layoutParams.setMargins(
                horizontalPadding,
                cellPadding,
                horizontalPadding,
                cellPadding
            )
        }
        // Assigning the params back makes the view request a new layout with the changed width and
        // margins.
        holder.itemView.layoutParams = layoutParams
        holder.bind(item)
    }

    inner class CellFormInputViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Expects onBindViewHolder to have already set this card's size.
         */
        fun bind(plan: PlanPurchaseCell) {
            itemView.apply {
                // Every card uses the same transition name, "pack_image", for its image.
                ViewCompat.setTransitionName(
                    findViewById<AppCompatImageView>(R.id.ivPackImage),
                    "pack_image"
                )
                // In the carousel, the title is one ellipsized line and the subtitle is exactly
                // four lines, so cards of the same width line up.
                if (isHorizontal) {
                    findViewById<AppCompatTextView>(R.id.tvTitle).setSingleLine()
                    findViewById<AppCompatTextView>(R.id.tvTitle).ellipsize = TextUtils.TruncateAt.END
                    findViewById<AppCompatTextView>(R.id.tvSubTitle).minLines = 4
                    findViewById<AppCompatTextView>(R.id.tvSubTitle).maxLines = 4
                }
                findViewById<AppCompatTextView>(R.id.tvTitle).text =
                    plan.packWrap.pack.titleLocalized
                findViewById<AppCompatTextView>(R.id.tvSubTitle).text =
                    plan.packWrap.pack.descriptionLocalized
                // Tapping the card reports the whole cell, while tapping the price pill reports
                // the chosen option through onOptionClicked.
                setOnClickListener {
                    onCellClicked.invoke(plan)
                }
                setupPlanOptions(plan)
                // The image load is queued with post, so it runs on the UI thread after bind
                // returns rather than inside it. A pack with no image keeps whatever the view
                // already shows.
                findViewById<AppCompatImageView>(R.id.ivPackImage).post {
                    plan.packWrap.pack.image?.run {
                        findViewById<AppCompatImageView>(R.id.ivPackImage).loadImagePlaceHolder(
                            optimizedImageUrl(this),
                            R.drawable.ic_placeholder_big
                        )
                    }
                }
            }
        }

        private fun View.setupPlanOptions(plan: PlanPurchaseCell) {
            // The container is emptied before each bind. This keeps pills from an earlier item
            // from staying visible when a recycled view is shown for a new item.
            findViewById<LinearLayout>(R.id.priceContainer).removeAllViews()
            setUpSinglePlanOption(plan)
        }

        /**
         * Shows the single included price pill and hides the scrolling row. Only the first entry
         * of planOptions is used. When planOptions is null, the texts, stroke and click listener
         * are left as they were.
         */
        private fun View.setUpSinglePlanOption(plan: PlanPurchaseCell) {
            findViewById<HorizontalScrollView>(R.id.hsPlanPrice).isVisible = false
            findViewById<View>(R.id.includePlanPrice).isVisible = true
            plan.planOptions?.get(0)?.run {
                findViewById<View>(R.id.includePlanPrice).findViewById<AppCompatTextView>(R.id.tvTopLeft).text =
                    topLeft(this, context)
                findViewById<View>(R.id.includePlanPrice).findViewById<AppCompatTextView>(R.id.tvBottomLeft).text =
                    bottomLeft(this, context)
                findViewById<View>(R.id.includePlanPrice).findViewById<AppCompatTextView>(R.id.tvTopRight).text =
                    topRight(this, context)
                findViewById<View>(R.id.includePlanPrice).findViewById<AppCompatTextView>(R.id.tvBottomRight).text =
                    bottomRight(this, context)
                findViewById<View>(R.id.includePlanPrice).findViewById<AppCompatTextView>(R.id.bestPriceTV).isVisible =
                    false
                // The pill gets 5-unit side margins and 15-unit top and bottom margins, taken from
                // dimension resources.
                val marginVertical = itemView.resources.getDimensionPixelOffset(R.dimen.dimen_5)
                val marginSpace = itemView.resources.getDimensionPixelOffset(R.dimen.dimen_15)
                val container =
                    findViewById<View>(R.id.includePlanPrice).findViewById<ConstraintLayout>(R.id.pill_container)
                val params: ViewGroup.MarginLayoutParams =
                    container.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(marginVertical, marginSpace, marginVertical, marginSpace)

                // The outline is 3 px wide. It uses the delegate's best-value colour when the pack
                // should show as best value, and black otherwise. The cast assumes the pill's
                // background is a GradientDrawable.
                if (plan.packWrap.shouldInferBestValue()) {
                    (container.background as GradientDrawable).setStroke(3, Color.parseColor("#$color"))

                } else {
                    (container.background as GradientDrawable).setStroke(3, Color.BLACK)
                }
                findViewById<View>(R.id.includePlanPrice).setOnClickListener {
                    // this refers to the first plan option selected above, so that option is what
                    // gets reported.
                    onOptionClicked.invoke(plan, this)
                }
            }
        }

        /**
         * Shows the scrolling row and hides the single pill. It then inflates one pill per plan
         * option into priceContainer, each reporting its own option when tapped. The null-safe
         * lookups skip any corner label that the pill layout does not contain.
         */
        private fun View.setUpMultiplePlanOptions(plan: PlanPurchaseCell) {
            findViewById<HorizontalScrollView>(R.id.hsPlanPrice).isVisible = true
            findViewById<View>(R.id.includePlanPrice).isVisible = false
            plan.planOptions?.forEach { planOption ->
                val pillView = LayoutInflater.from(context).inflate(
                    R.layout.item_plan_option_pill, findViewById<LinearLayout>(R.id.priceContainer),
                    false
                )
                pillView.findViewById<TextView>(R.id.tvTopLeft)?.text =
                    topLeft(planOption, pillView.context)
                pillView.findViewById<TextView>(R.id.tvBottomLeft)?.text =
                    bottomLeft(planOption, pillView.context)
                pillView.findViewById<TextView>(R.id.tvTopRight)?.text =
                    topRight(planOption, pillView.context)
                pillView.findViewById<TextView>(R.id.tvBottomRight)?.text =
                    bottomRight(planOption, pillView.context)
                pillView.setOnClickListener {
                    onOptionClicked.invoke(plan, planOption)
                }
                findViewById<LinearLayout>(R.id.priceContainer).addView(pillView)
            }

        }

        /**
         * Whole values lose their decimal part, so 12.0 becomes "12". Any other value goes through
         * the format extension with 2 as its argument. A null value returns an empty string,
         * because both null-safe checks fall through to the empty default.
         */
        private fun getDoubleNumber(value: Double?): String {
            var amountString = ""
            if (value?.toString()?.endsWith(".0") == true) {
                amountString = value.toString().replace(".0", "")
            } else {
                amountString = value?.format(2) ?: ""
            }
            return amountString
        }
    }

}
