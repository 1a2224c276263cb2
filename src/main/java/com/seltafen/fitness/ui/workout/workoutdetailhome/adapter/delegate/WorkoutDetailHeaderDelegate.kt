/*
 * Binds the header row of a workout detail RecyclerView through an adapter delegate that claims
 * only WorkoutDetailHeaderCell items. A full bind fills in the name, duration, description,
 * intensity, target area, progress bar and live class card, and then the download section. A
 * rebind whose first payload is the download-progress update type refreshes only the download
 * section. Download taps are passed to the optional OnHeaderInteraction listener with the bound
 * cell, and a null listener makes those taps do nothing.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailHeaderCell
import com.seltafen.fitness.modules.workout.utils.WorkoutIntensityType
import com.seltafen.fitness.support.common.SafeClickListener
import com.seltafen.fitness.support.extension.getDrawableFromRes
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.support.utils.AdapterUpdateTypes
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getMinutes
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.WorkoutDetailAdapter
import com.seltafen.repository.data.displayDate
import com.seltafen.repository.data.displayTime
import com.seltafen.repository.data.isStarted
import com.seltafen.repository.db.entities.DWState
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.workout_detail_header.view.*

class WorkoutDetailHeaderDelegate(private val onBackClick: (WorkoutDetailHeaderCell) -> Unit, private val headerListener: WorkoutDetailAdapter.OnHeaderInteraction? = null) : AbsListItemAdapterDelegate<WorkoutDetailHeaderCell, Cell, WorkoutDetailHeaderDelegate.WorkoutDetailHeaderViewHolder>(){

    // The layout is inflated with attachToRoot set to false because RecyclerView attaches item
    // views itself; both callbacks are handed on to every holder created.
    override fun onCreateViewHolder(parent: ViewGroup): WorkoutDetailHeaderViewHolder {
        return WorkoutDetailHeaderViewHolder(
            LayoutInflater.from(parent.context).inflate(
                com.seltafen.fitness.R.layout.workout_detail_header,
                parent,
                false
            ), onBackClick, headerListener
        )
    }

    // The base delegate uses this check to route items, and then hands the matched item to
    // onBindViewHolder already typed as WorkoutDetailHeaderCell.
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is WorkoutDetailHeaderCell
    }

    override fun onBindViewHolder(
        item: WorkoutDetailHeaderCell,
        holder: WorkoutDetailHeaderViewHolder,
        payloads: MutableList<Any>
    ) {
        // Only the first payload is checked. An empty payload list (getOrNull gives null) or any
        // other first payload leads to a full bind, so a progress tick does not redraw the rest of
        // the header.
        if (payloads.getOrNull(0) == AdapterUpdateTypes.WORKOUT_HEADER_DL_PROGRESS_UPDATE) {
            holder.setupDownloadView(item)
        } else {
            holder.bind(item)
        }
    }


    // Holders are recycled between cells, so each bind sets visibility, text and listeners
    // explicitly instead of relying on the inflated defaults.
    class WorkoutDetailHeaderViewHolder(
        itemView: View, private val onBackClick: (WorkoutDetailHeaderCell) -> Unit,
        private val headerListener: WorkoutDetailAdapter.OnHeaderInteraction?
    ) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * The static fields are bound first and the download section last, through the same
         * setupDownloadView that payload-only rebinds use.
         */
        fun bind(workoutHeaderCell: WorkoutDetailHeaderCell) {
            with(itemView) {

                with(itemView) {
                    tvExerciseType.text = workoutHeaderCell.name
                }

                // A null duration hides both the duration icon and its text.
                ivDurationLogo.toggleVisibility(workoutHeaderCell.duration != null)
                tvExerciseDurationText.toggleVisibility(workoutHeaderCell.duration != null)
                if (workoutHeaderCell.duration == null) {
                    ivDurationLogo.visibility = View.GONE
                } else {
                    // Whole minutes are shown. When getMinutes returns 0 for a positive duration,
                    // the text becomes "< 1 min" so a short workout is not shown as zero; a
                    // duration of 0 shows "0 min".
                    val minutes: Int = getMinutes(workoutHeaderCell.duration)

                    var formattedTime = minutes.toString()

                    if (minutes == 0 && (workoutHeaderCell.duration ?: 0) > 0) {
                        formattedTime = "< 1"
                    }

                    tvExerciseDurationText.text = "$formattedTime min"
                }

                tvHeaderDescriptionText.text = workoutHeaderCell.desc
                // INVISIBLE rather than GONE keeps the description's space in the layout. A null
                // desc also leaves the TextView empty, so it is hidden as well.
                tvHeaderDescriptionText.visibility =
                    if (tvHeaderDescriptionText.text.isEmpty()) View.INVISIBLE else View.VISIBLE

                // The intensity icon and text show only for a non-null, non-empty intensity
                // string.
                ivIntensityLogo.toggleVisibility(workoutHeaderCell.intensity?.isNotEmpty() ?: false)

                tvExerciseIntensityText
                    .toggleVisibility(workoutHeaderCell.intensity?.isNotEmpty() ?: false)
                // The raw intensity string is compared with each WorkoutIntensityType value. Any
                // other string, or null, gets the generic ic_intensity drawable.
                val drawable = when (workoutHeaderCell.intensity) {
                    WorkoutIntensityType.LOW.value -> {
                        itemView.context.resources.getDrawable(R.drawable.ic_intensity_low)
                    }
                    WorkoutIntensityType.MODERATE.value -> itemView.context.resources.getDrawable(
                        R.drawable.ic_intensity_moderate
                    )
                    WorkoutIntensityType.HIGH.value -> itemView.context.resources.getDrawable(
                        R.drawable.ic_intensity_high
                    )
                    else -> {
                        itemView.context.resources.getDrawable(R.drawable.ic_intensity)
                    }
                }
                ivIntensityLogo.loadImage(drawable)
                tvExerciseIntensityText.text = workoutHeaderCell.intensity


                // A null or empty list hides both the target views. Otherwise the names are joined
                // with ", ", so ["Legs", "Core"] becomes "Legs, Core".
                tvExerciseTargetText.toggleVisibility(workoutHeaderCell.targetArea?.isNotEmpty() ?: false)
                ivTargetLogo.toggleVisibility(workoutHeaderCell.targetArea?.isNotEmpty() ?: false);
                tvExerciseTargetText.text = workoutHeaderCell.targetArea?.joinToString(", ")


                // A progress of exactly 0.0 uses the gradient background at a fixed default width.
                // Any other value is treated as a percentage of the usable screen width. For
                // example, a 1080 px screen with 24 px margins gives 1032 px, and a progress of 25
                // gives 1032 * 25 / 100 = 258 px.
                if (workoutHeaderCell.progress == 0.0) {
                    vWorkoutProgressBar.background =
                        itemView.context.getDrawableFromRes(R.drawable.rounded_button_with_gradient)
                    vWorkoutProgressBar.layoutParams.width =
                        itemView.resources.getDimensionPixelSize(R.dimen.workout_detail_progress_bar_default_size)
                } else {
                    vWorkoutProgressBar.background =
                        itemView.context.getDrawableFromRes(R.drawable.workout_progress_shape)
                    // progress is a percentage of the screen width minus side margins
                    val widthWithoutMargin = getWidthWithoutMargin(itemView)
                    val width = widthWithoutMargin * (workoutHeaderCell.progress) / 100
                    vWorkoutProgressBar.layoutParams.width = width.toInt()
                }

                // apply returns the non-null liveClass, so the elvis branch that hides the card
                // runs only when liveClass is null.
                workoutHeaderCell.liveClass?.apply {

                    Visibility(true, liveClassCard)

                    tvLveClassTitle.text =
                        context.getString(R.string.live_class_title, displayDate(), displayTime())

                    // A started class shows its link. Otherwise the start buffer is shown as "N
                    // mins", with a null startBuffer counting as 0 because elvis binds tighter
                    // than the comparison.
                    if (isStarted()) {
                        tvLiveClassSubtitle.text = link
                    } else if (startBuffer ?: 0 > 0) {
                        tvLiveClassSubtitle.text = context.getString(
                            R.string.live_class_subtitle, "${startBuffer?:0} mins"
                        )
                    }
                } ?: Visibility(false, liveClassCard)
                setupDownloadView(workoutHeaderCell)
            }
        }

        /**
         * workoutDownloadStatus pairs a DWState (first) with a progress number (second). A null
         * status or null state hides the whole download block.
         */
        fun setupDownloadView(workoutHeaderCell: WorkoutDetailHeaderCell) {
            with(itemView) {

                when (workoutHeaderCell.workoutDownloadStatus?.first) {
                    null -> {
                        Visibility(false, layoutHeaderDownload, ivDownload)
                    }

                    // Ready to download: the download icon shows, every progress and delete view
                    // is hidden, and a tap asks the listener to start the download.
                    DWState.START -> {
                        Visibility(true, layoutHeaderDownload, ivDownload)
                        Visibility(false, pbDownloading, ivDownloadingBg, layoutDownloadDelete, loader)
                        tvHeaderDownloadText.text =
                            itemView.context.getString(com.seltafen.fitness.ui.R.string.toBeDownloadedState)
                        ivDownload.setImageResource(com.seltafen.fitness.ui.R.drawable.ic_wo_download)
                        layoutHeaderDownload.setSafeOnClickListener {
                            headerListener?.onDownloadClicked(workoutHeaderCell)
                        }
                    }

                    // In this branch a progress of 0 shows the indeterminate loader in place of
                    // the bar, and a progress of 40 shows the bar at 40. A tap asks the listener
                    // to stop the download.
                    DWState.IN_PROGRESS, DWState.PENDING -> {
                        Visibility(false, layoutDownloadDelete)
                        Visibility(true, layoutHeaderDownload)

                        val progress = workoutHeaderCell.workoutDownloadStatus?.second ?: 0
                        Visibility(progress > 0, pbDownloading, ivDownloadingBg)
                        Visibility(progress == 0, loader)
                        pbDownloading.progress = progress
                        Visibility(false, ivDownload)
                        tvHeaderDownloadText.text =
                            itemView.context.getString(com.seltafen.fitness.ui.R.string.downloadDownloadingState)
                        layoutHeaderDownload.setOnClickListener(SafeClickListener(2000) {
                            headerListener?.onDownloadStopClicked(workoutHeaderCell)
                        })
                    }

                    // A failed download with some progress is labelled as stopped, and one with no
                    // progress as failed. Both show the retry icon, and a tap starts the download
                    // again through onDownloadClicked.
                    DWState.FAILED -> {
                        Visibility(true, layoutHeaderDownload, ivDownload)
                        Visibility(false, pbDownloading, ivDownloadingBg, layoutDownloadDelete, loader)
                        val progress = workoutHeaderCell.workoutDownloadStatus?.second ?: 0
                        if (progress > 0) {
                            tvHeaderDownloadText.text =
                                itemView.context.getString(com.seltafen.fitness.ui.R.string.downloadStoppedState)
                            ivDownload.setImageResource(com.seltafen.fitness.ui.R.drawable.ic_retry_download)

                        } else {
                            tvHeaderDownloadText.text =
                                itemView.context.getString(com.seltafen.fitness.ui.R.string.downloadFailedState)
                            ivDownload.setImageResource(com.seltafen.fitness.ui.R.drawable.ic_retry_download)
                        }

                        layoutHeaderDownload.setSafeOnClickListener {
                            headerListener?.onDownloadClicked(workoutHeaderCell)
                        }
                    }

                    // A partial download looks and acts like a stopped one: stopped text, retry
                    // icon, and a tap restarts it.
                    DWState.PARTIAL -> {
                        Visibility(true, layoutHeaderDownload, ivDownload)
                        Visibility(false, pbDownloading, ivDownloadingBg, layoutDownloadDelete, loader)
                        tvHeaderDownloadText.text =
                            itemView.context.getString(com.seltafen.fitness.ui.R.string.downloadStoppedState)
                        ivDownload.setImageResource(com.seltafen.fitness.ui.R.drawable.ic_retry_download)
                        layoutHeaderDownload.setSafeOnClickListener {
                            headerListener?.onDownloadClicked(workoutHeaderCell)
                        }
                    }

                    // Only a completed download shows the delete control. The empty header
                    // listener replaces any start or stop listener left on this recycled view by
                    // an earlier state.
                    DWState.COMPLETE -> {
                        Visibility(true, layoutHeaderDownload, ivDownload, layoutDownloadDelete)
                        Visibility(false, pbDownloading, ivDownloadingBg, loader)
                        tvHeaderDownloadText.text =
                            itemView.context.getString(com.seltafen.fitness.ui.R.string.downloadDownloadedState)
                        ivDownload.setImageResource(com.seltafen.fitness.ui.R.drawable.ic_check_dark)

                        // already downloaded: tapping the header does nothing
                        layoutHeaderDownload.setSafeOnClickListener {
                        }
                        // Deleting is forwarded with the bound cell; the listener decides what to
                        // remove and sends a new state back.
                        layoutDownloadDelete.setSafeOnClickListener {
                            headerListener?.onDownloadDeleteClicked(workoutHeaderCell)
                        }
                    }

                    else -> {

                    }
                }
            }
        }

        /**
         * The result is the screen width in pixels minus the default margin counted twice, once
         * for each side, as a float, so that fractional percentages do not get rounded before the
         * final toInt.
         */
        private fun getWidthWithoutMargin(view: View): Float {
            val displayMetrics: DisplayMetrics = view.resources.displayMetrics
            val margin =
                view.resources.getDimension(R.dimen.workout_detail_default_margin).toFloat()
            return displayMetrics.widthPixels.toFloat() - 2 * margin
        }

    }
}
