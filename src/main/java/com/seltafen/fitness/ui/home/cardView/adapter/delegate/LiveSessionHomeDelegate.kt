/*
 * Renders each SessionHomeCell as a live-session card in a RecyclerView: it sizes the card from
 * the cell width, fills in the time, duration, date and title, applies a gradient background and
 * margins, and routes card clicks to the callback. When the session is under five minutes away or
 * already running, a Timer held by the delegate ticks every second and posts updateStartTime to
 * the main thread to refresh the countdown text. The delegate holds one timer and records which
 * holder started it, so at most one card counts down at a time.
 */
package com.seltafen.fitness.ui.home.cardView.adapter.delegate

import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.homeActivity.SessionHomeCell
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getMinuteSecond
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Timer state lives on the delegate rather than on each holder, so binding a second near-start
 * card replaces the first card's countdown instead of adding another.
 */
class LiveSessionHomeDelegate(private val onCellClick: (Cell) -> Unit): AbsListItemAdapterDelegate<SessionHomeCell, Cell, LiveSessionHomeDelegate.SessionHomeViewHolder>() {
    var timer: Timer? = null
    /**
     * Holder that started the current timer, compared by identity so a recycled holder bound to a
     * distant session stops only its own countdown.
     */
    private var timerOwner: SessionHomeViewHolder? = null

    override fun onCreateViewHolder(parent: ViewGroup): SessionHomeViewHolder {
        val inflater = LayoutInflater.from(parent.context).inflate(R.layout.session_home_delegate, parent, false)
        return SessionHomeViewHolder(inflater, onCellClick)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is SessionHomeCell
    }

    override fun onBindViewHolder(item: SessionHomeCell, holder: SessionHomeViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }


    /**
     * Declared inner so that bind can read and replace the delegate's timer and timerOwner.
     */
    inner class SessionHomeViewHolder(itemView: View, private val onClick: (Cell) -> Unit) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: SessionHomeCell) {

            // 30dp is converted to pixels with rounding: at density 2.0 that is 60.5, truncated to
            // 60, so a 1080px cell width gives a card 1020px wide and 510px tall (2:1).
            val margin = 30
            val scale = itemView.context.resources.displayMetrics.density
            val pixels = (margin * scale + 0.5f).toInt()
            val widthInPixels = item.width - pixels

            itemView.findViewById<CardView>(R.id.cv_session).requestLayout()
            itemView.findViewById<CardView>(R.id.cv_session).layoutParams.height = (widthInPixels / 2.0F).toInt()
            itemView.findViewById<CardView>(R.id.cv_session).layoutParams.width = (widthInPixels)

            val cal = Calendar.getInstance()
            cal.time = item.date.toDate()
            itemView.findViewById<AppCompatTextView>(R.id.tvSessionTime).text = getSessionTime(cal)
            itemView.findViewById<AppCompatTextView>(R.id.tvSessionDuration).text = getSessionDuration(item, itemView.resources)
            itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = if (item.isIntro) itemView.context.getString(com.seltafen.fitness.ui.R.string.consultationCall) else itemView.context.getString(
                com.seltafen.fitness.ui.R.string.videoCallTitle)
            itemView.findViewById<AppCompatTextView>(R.id.tvSessionDate).text = DateHelper.parseDate(
                cal.time,
                "EEE, dd MMM"
            )

            itemView.findViewById<ConstraintLayout>(R.id.cl_session).background = ViewUtils.getGradientDrawable(ConfigUtils.getLiveSessionColors(),
                GradientDrawable.Orientation.TR_BL,itemView.context.dipToPixels(12.0F).toFloat())

            Visibility(item.showsHomeCardPattern, itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon))
            Visibility(true, itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss))
            itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon).setImageDrawable(ContextCompat.getDrawable(
                itemView.context,
                R.drawable.ic_video_cam_white_outline
            ))

            // starts the countdown once the session is less than five minutes away
            val endTime = CalendarExtension.addField(cal, Calendar.MINUTE, -5).before(Calendar.getInstance())
            // True when the start time minus five minutes is already past: a 10:00 start checked
            // at 9:56 gives 9:55, which is before now, so the countdown runs; it also runs once
            // the session has begun.
            if (endTime) {
                // Any running timer is cancelled first, even one started by another holder. The
                // new one fires at once (delay 0) so the text appears immediately, then repeats
                // every 1000ms.
                timer?.cancel()
                timer = Timer()
                timerOwner = this
                timer?.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        // TimerTask runs on the Timer's background thread, so each tick launches
                        // onto Dispatchers.Main before touching views.
                        CoroutineScope(Dispatchers.Main).launch {
                            updateStartTime(itemView, item)
                        }
                    }
                }, 0, 1000)
            } else {
                // Only the owning holder cancels, so binding an unrelated far-off card leaves
                // another card's countdown running.
                if (timerOwner === this) {
                    timer?.cancel()
                    timer = null
                    timerOwner = null
                }
                // Clears countdown text that a recycled holder may still show from an earlier
                // near-start session.
                itemView.findViewById<AppCompatTextView>(R.id.tvStatIn).text = ""
            }

            itemView.findViewById<CardView>(R.id.cv_session).setOnClickListener {
                onCellClick(item)
            }

            val layoutParams: ViewGroup.MarginLayoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
            // Intro cards get equal top and bottom margins; other cards get the card vertical
            // margin on top and no bottom margin.
            if(item.isIntro){
                val cardMargin = itemView.context.resources.getDimensionPixelOffset(R.dimen.card_margin_start)
                val marginBottom = itemView.context.resources.getDimensionPixelOffset(com.seltafen.fitness.ui.R.dimen.dimen_20)
                layoutParams.setMargins(
                    cardMargin, marginBottom,cardMargin,marginBottom)
            }else{
                val cardMargin = itemView.context.resources.getDimensionPixelOffset(R.dimen.card_margin_start)
                layoutParams.setMargins(
                    cardMargin, itemView.context.resources.getDimensionPixelOffset(com.seltafen.fitness.ui.R.dimen.card_vertical_margin),cardMargin,0)
            }
            itemView.layoutParams = layoutParams

            //add shadow for live booking card
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The outline shadow colour setters exist only from API 28, so older devices skip
                // both the elevation and the colour set here.
                itemView.findViewById<CardView>(R.id.cv_session)
                    .setCardElevation(itemView.resources.getDimension(R.dimen.margin_6))
                itemView.findViewById<CardView>(R.id.cv_session).outlineAmbientShadowColor =
                    ContextCompat.getColor(itemView.context, R.color.black_shadow)
                itemView.findViewById<CardView>(R.id.cv_session).outlineSpotShadowColor =
                    ContextCompat.getColor(itemView.context, R.color.black_shadow)
            }

        }

        /**
         * The time is formatted as "hh:mm aaa" and lowercased, and the span from index 5 to the
         * end shrinks the part after hh:mm to 60%, e.g. " am" in "09:30 am".
         */
        private fun getSessionTime(cal: Calendar): CharSequence {
            val string = SpannableString(
                DateHelper.parseDate(
                    cal.time,
                    "hh:mm aaa"
                )?.lowercase()
            )
            string.setSpan(
                RelativeSizeSpan(0.6f),
                5,
                string.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return TextUtils.concat(string)
        }

        /**
         * The span starts after the digits of the duration, so "45 mins" keeps "45" at full size
         * and shows " mins" at 60%.
         */
        private fun getSessionDuration(item: SessionHomeCell, resources: Resources): CharSequence {
            val string = SpannableString("${item.duration} ${resources.getString(R.string.mins)}")
            string.setSpan(
                RelativeSizeSpan(0.6f),
                item.duration.toString().length,
                string.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return TextUtils.concat(string)
        }

        /**
         * Called on every timer tick with a fresh current time, so the text tracks the real clock,
         * not the time of binding.
         */
        fun updateStartTime(view: View, item: SessionHomeCell) {
            val cal = Calendar.getInstance()
            val cal2 = Calendar.getInstance()
            cal2.time = item.date.toDate()

            val calc = cal2.timeInMillis - cal.timeInMillis

            // Integer division truncates toward zero: a start 3m20s away gives 200 seconds for
            // getMinuteSecond, and 999ms past the start still gives 0, which shows the starts-in
            // message until a full second has passed.
            val diff = calc / 1000

            // Only a negative difference switches to the call-started text; the timer keeps
            // ticking afterwards and rewrites the same text each second.
            if (diff < 0) view.findViewById<AppCompatTextView>(R.id.tvStatIn).text =
                view.resources.getString(
                    com.seltafen.fitness.ui.R.string.callStarted
                ) else view.findViewById<AppCompatTextView>(R.id.tvStatIn).text =
                view.resources.getString(com.seltafen.fitness.ui.R.string.startsInMessage, getMinuteSecond(diff.toInt()))

        }
    }
}
