/*
 * Renders the workout stats row through an inner view holder, so the tab handlers can reach the
 * delegate's listener. On creation the holder bolds the tab selected at that moment. Each bind
 * fills the date, duration, calories, heart rate, feedback icon and notes, sets tab visibility and
 * swaps in one fresh tab listener. That listener reports positions 0 and 1 to the delegate's
 * listener and moves the bold styling to the selected tab.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutStatsCell
import com.seltafen.fitness.modules.workout.utils.WorkoutFeedback
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getMinuteSecond
import com.seltafen.fitness.ui.cell.Cell
import com.google.android.material.tabs.TabLayout
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class WorkoutStatsDelegate(private val listener: OnTabSelectListener) :
    AbsListItemAdapterDelegate<WorkoutStatsCell, Cell, WorkoutStatsDelegate.WorkoutStatsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): WorkoutStatsViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_workout_stats, parent, false)
        return WorkoutStatsViewHolder(itemView)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is WorkoutStatsCell
    }

    override fun onBindViewHolder(
        item: WorkoutStatsCell,
        holder: WorkoutStatsViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class WorkoutStatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the listener added by the latest bind so the next bind can remove it before adding
         * its own. Without this, a recycled holder would collect one listener per bind and report
         * each tab change several times.
         */
        private var tabListener: TabLayout.OnTabSelectedListener? = null
        init {
            // Runs once per holder, not per bind. The selected tab's current text is wrapped in
            // <b> and parsed as HTML so it shows bold, using the mode-flag overload from API 24
            // (N) and the single-argument one below it.
            val tab = itemView.findViewById<TabLayout>(R.id.tabLayout)
                .getTabAt(itemView.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tab?.text = Html.fromHtml("<b>${tab?.text}</b>", Html.FROM_HTML_MODE_LEGACY)
            } else {
                //    or for older api  ( < 24)
                tab?.text = Html.fromHtml("<b>${tab?.text}</b>")
            }

        }

        fun bind(stats: WorkoutStatsCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvWorkoutDate).text =
                stats.date?.toDate()?.let { it.getTimeInFormat(" hh:mm aaa , dd MMM yyyy") }
            itemView.findViewById<AppCompatTextView>(R.id.tvDurationValue).text =
                getMinuteSecond(stats.duration)
            // Zero or negative calories show "--", so 0 gives "--" and 250 gives "250". The
            // average heart rate below follows the same rule, and its avg caption is shown only
            // when the value is positive.
            itemView.findViewById<AppCompatTextView>(R.id.tvCalValue).text =
                if ((stats.cal) > 0) (stats.cal).toString() else "--"
            itemView.findViewById<AppCompatTextView>(R.id.tvHeartRateValue).text =
                if ((stats.avgHeartRate) > 0) (stats.avgHeartRate).toString() else "--"
            Visibility(
                (stats.avgHeartRate) > 0,
                itemView.findViewById<AppCompatTextView>(R.id.tvHeartRateAvg)
            )
            // A range needs both ends positive: min 92 and max 168 give "92 - 168 bpm". If either
            // is zero, the plain heart-rate string is shown.
            if ((stats.minHeartRate) > 0 && (stats.maxHeartRate) > 0) {
                itemView.findViewById<AppCompatTextView>(R.id.tvHeartRateLabel).text =
                    "${stats.minHeartRate} - ${stats.maxHeartRate} bpm"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvHeartRateLabel).text =
                    itemView.context.getString(com.seltafen.fitness.ui.R.string.heartRate)
            }

            // feedback is compared with enum ordinals. A value matching none of the three sets no
            // drawable, so the image keeps whatever the recycled view showed last.
            if (stats.feedback == WorkoutFeedback.EASY.ordinal) {
                itemView.findViewById<ImageView>(R.id.ivWorkoutFeedback)
                    .setImageResource(R.drawable.ic_easy)
            } else if (stats.feedback == WorkoutFeedback.JUST_RIGHT.ordinal) {
                itemView.findViewById<ImageView>(R.id.ivWorkoutFeedback)
                    .setImageResource(R.drawable.ic_happy)
            } else if (stats.feedback == WorkoutFeedback.HARD.ordinal) {
                itemView.findViewById<ImageView>(R.id.ivWorkoutFeedback)
                    .setImageResource(R.drawable.ic_sad)
            }

            if (stats.notes.isBlank()) {
                Visibility(false, itemView.findViewById<Group>(R.id.g_feedback))
            } else {
                Visibility(true, itemView.findViewById<Group>(R.id.g_feedback))
                itemView.findViewById<AppCompatTextView>(R.id.tv_review).text = stats.notes
            }
            Visibility(stats.showTabs, itemView.findViewById<TabLayout>(R.id.tabLayout))
            tabListener?.let { itemView.findViewById<TabLayout>(R.id.tabLayout).removeOnTabSelectedListener(it) }
            itemView.findViewById<TabLayout>(R.id.tabLayout)
                .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {

                    }

                    // Calling toString() on the text drops the bold span, so parsing it again
                    // yields the same words unstyled. This removes the bold added on selection.
                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tab?.text =
                                Html.fromHtml(tab?.text.toString(), Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            //    or for older api  ( < 24)
                            tab?.text = Html.fromHtml(tab?.text.toString())
                        }
                    }

                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // Only positions 0 and 1 are reported. A tab at any other position is
                        // still bolded but triggers no callback.
                        if (tab?.position == 0) {
                            listener.onTabSelected(OnTabSelectListener.EXERCISES)
                        } else if (tab?.position == 1) {
                            listener.onTabSelected(OnTabSelectListener.REP_N_WEIGHT)
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            tab?.text = Html.fromHtml("<b>${tab?.text}</b>", Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            //    or for older api  ( < 24)
                            tab?.text = Html.fromHtml("<b>${tab?.text}</b>")
                        }
                    }

                }.also { tabListener = it })
        }
    }
}
