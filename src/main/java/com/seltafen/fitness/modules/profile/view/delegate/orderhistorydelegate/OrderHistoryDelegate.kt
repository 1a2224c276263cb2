/*
 * Renders one order-history row in a RecyclerView through the adapter-delegates library: the
 * delegate claims every OrderItemCell in a Cell list, inflates cell_order_history and hands each
 * item to OrderItemViewHolder.bind. bind reads the pack and date nested under item.order.order. It
 * writes the plan name, a price with a currency prefix, a duration line and a purchase date into
 * the row's views. getDurationString builds the duration line from the pack's payment mode,
 * duration type and duration, then joins it to a payment-type label.
 */
package com.seltafen.fitness.modules.profile.view.delegate.orderhistorydelegate

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.cell.orderhistorycell.OrderItemCell
import com.seltafen.fitness.modules.profile.utils.DurationType
import com.seltafen.fitness.support.extension.toDoubleOrInt
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.CurrencyUtil
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.extension.convertISOZoneDate
import com.seltafen.repository.data.PackPaymentMode
import com.seltafen.repository.data.SubscriptionDurationType
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_order_history.view.*

class OrderHistoryDelegate :
    AbsListItemAdapterDelegate<OrderItemCell, Cell, OrderHistoryDelegate.OrderItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): OrderItemViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_order_history, parent, false)
        return OrderItemViewHolder(v)
    }

    override fun isForViewType(item: Cell, items: List<Cell>, position: Int): Boolean {
        return item is OrderItemCell
    }

    override fun onBindViewHolder(
        item: OrderItemCell,
        holder: OrderItemViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    @SuppressLint("SetTextI18n")
    class OrderItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: OrderItemCell): Unit = with(itemView) {
            plan_name.text = item.order.order.pack?.title
            // The price is the currency symbol (or an empty string when the pack has no currency),
            // a space, then a number. When discount_enabled is exactly true, the discounted price
            // is used, falling back to the regular price if discounted_price is null. A false or
            // null flag uses the regular price.
            plan_price.text = (item.order.order.pack?.currency?.let { CurrencyUtil.getCurrencySymbol(it) } ?: "")
                .plus(" ") + ((if (item.order.order.pack?.discount_enabled == true) {
                (item.order.order.pack?.discounted_price?.toDoubleOrInt()
                    ?: (item.order.order.pack?.price?.toDoubleOrInt()))
            } else {
                item.order.order.pack?.price?.toDoubleOrInt()
            }))

            plan_duration.text = getDurationString(item)
            // The line is cleared before parsing because view holders are recycled. If the date is
            // null or fails to convert, the line stays empty; if conversion or formatting throws,
            // the exception is swallowed with the same result, so the previous row's date never
            // shows through.
            plan_purchase.text = ""
            try {
                item.order.order.date?.convertISOZoneDate()?.let {
                    plan_purchase.text =
                        context.getString(R.string.order_history_purchased_on, DateHelper.format(it, "dd MMM yyyy"))
                }
            } catch (e: Exception) {
            }
        }

        private fun getDurationString(item: OrderItemCell): CharSequence {
            // This mode comparison ignores case, and a null pack or mode counts as not a
            // subscription.
            val isSubscription =
                item.order.order.pack?.mode?.equals(
                    PackPaymentMode.SUBSCRIPTION.value, true
                ) ?: false
            val duration = if (isSubscription) {
                val subscriptionDurationType = item.order.order.pack?.subs_duration_type
                // A duration type that matches none of these values yields an empty label. WEEK_6,
                // MONTH_2 and MONTH_6 put a count in front of the weekly or monthly string.
                when {
                    subscriptionDurationType.equals(SubscriptionDurationType.WEEK.value) -> itemView.context.getString(
                        R.string.weekly
                    )
                    subscriptionDurationType.equals(SubscriptionDurationType.WEEK_6.value) -> "6 ${itemView.context.resources.getString(R.string.weekly).capitalize()}"
                    subscriptionDurationType.equals(SubscriptionDurationType.MONTH.value) -> itemView.context.resources.getString(
                        R.string.monthly
                    ).capitalize()
                    subscriptionDurationType.equals(SubscriptionDurationType.MONTH_2.value) -> "2 ${itemView.context.resources.getString(R.string.monthly)}"
                    subscriptionDurationType.equals(SubscriptionDurationType.MONTH_6.value) -> "6 ${itemView.context.resources.getString(R.string.monthly)}"
                    subscriptionDurationType.equals(SubscriptionDurationType.QUARTER.value) -> itemView.context.resources.getString(
                        R.string.quaterly
                    ).capitalize()
                    subscriptionDurationType.equals(SubscriptionDurationType.YEAR.value) -> itemView.context.resources.getString(
                        R.string.yearly
                    ).capitalize()
                    else -> ""
                }
            } else {
                val durationType = item.order.order.pack?.duration_type
                // The pack's duration is divided by 7 for WEEK and by 30 for MONTH before
                // printing, and DAYS prints it unchanged. For example, 60 under MONTH prints as 2,
                // and the raw duration_type string is then appended after a space.
                val duration = when {
                    durationType.equals(DurationType.DAYS.value) -> item.order.order.pack?.duration?.toString()
                        ?: ""
                    durationType.equals(DurationType.WEEK.value) -> (item.order.order.pack?.duration?.div(
                        7
                    )?.toString()
                        ?: "")
                    durationType.equals(
                        DurationType.MONTH.value
                    ) -> (item.order.order.pack?.duration?.div(30)?.toString() ?: "")
                    else -> ""
                }
                "$duration ${item.order.order.pack?.duration_type}"
            }
            // Unlike isSubscription above, these comparisons are case-sensitive, and a mode
            // matching neither value yields an empty label.
            val type = when {
                item.order.order.pack?.mode == PackPaymentMode.ONE_TIME.value -> PackPaymentMode.ONE_TIME.displayValue
                item.order.order.pack?.mode == PackPaymentMode.SUBSCRIPTION.value -> PackPaymentMode.SUBSCRIPTION.displayValue
                else -> ""
            }

            // Joins the duration and the type with a spaced middle dot, so a monthly subscription
            // reads as the capitalized monthly string, the dot, then the subscription display
            // value.
            return TextUtils.concat("$duration", " \u00B7 ", "${type}")
        }
    }
}
