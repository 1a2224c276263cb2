/*
 * Fills the home-screen workout card in a RecyclerView that is built from adapter delegates. The
 * delegate claims each WorkoutCell, inflates workout_delegate and hands the cell to its view
 * holder. The holder's bind runs in order: it lays out up to three alternative-workout option
 * tiles from cell.altWorkouts, sizes the main card from the screen width and the workout type,
 * picks one of three panels (no-workout, rest day or workout) together with an array of background
 * colours, and then either paints that background or loads the thumbnail with Glide. Every click
 * is passed to the OnWorkoutDelegateClickListener given to the constructor. Image loads are posted
 * so that they run after layout, and the holder's boundThumbnail lets a late main-image result
 * from an earlier bind be dropped.
 */
package com.seltafen.fitness.ui.home.cardView.adapter.delegate

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.home.cell.homeActivity.WO_REDIRECTION
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.modules.home.model.WorkoutModel
import com.seltafen.fitness.modules.workout.utils.CardioType
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.isValidForGlide
import com.seltafen.fitness.support.extension.setVisibility
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.support.utils.dumpError
import com.seltafen.fitness.support.utils.getMinuteSecondNotation
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.HomeCardViewType
import com.seltafen.repository.data.WoMainButtonType
import com.seltafen.repository.data.duration
import com.seltafen.repository.toberemoved.TAGS
import com.seltafen.repository.util.ConfigUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.card.MaterialCardView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * Adapter delegate that turns WorkoutCell items into workout cards; the listener it is built with
 * receives every tile, card and button click raised by its holders.
 */
class WorkoutDelegate(private val onWorkoutDelegateClickListener: OnWorkoutDelegateClickListener) :
    AbsListItemAdapterDelegate<WorkoutCell, Cell, WorkoutDelegate.WorkoutDelegateViewHolder>() {

    /**
     * Inflates with attachToRoot set to false, because RecyclerView attaches the item view itself
     * once the holder has been created.
     */
    override fun onCreateViewHolder(parent: ViewGroup): WorkoutDelegateViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.workout_delegate,
                parent,
                false
            )
        return WorkoutDelegateViewHolder(view)
    }

    /**
     * Matches on type alone. Any Cell that is a WorkoutCell belongs to this delegate, and the list
     * and position are not consulted.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is WorkoutCell
    }

    /**
     * Payloads are ignored, so every bind, partial updates included, is a full rebind. The cell's
     * own workout model is passed as the second argument, which makes item and cell.workout the
     * same object inside bind.
     */
    override fun onBindViewHolder(item: WorkoutCell, holder: WorkoutDelegateViewHolder, payloads: MutableList<Any>) {
        holder.bind(item, item.workout)
    }

    /**
     * Loads an option tile's thumbnail into iv, sized to the view's measured size. If the view has
     * no size yet, or the context is not usable by Glide, nothing is loaded and the tile keeps
     * what it showed before. When the image is ready, the image view is revealed, the card
     * background is set to workout_tile_dark_grey and the drawable is set.
     */
    private fun loadImage(parentCardView: MaterialCardView, iv: ImageView, url: String) {
        // Posted so that the check runs after the view has been measured; before layout both width
        // and height are zero and the load is skipped.
        iv.post {
            if (iv.width > 0 && iv.height > 0) {
                if (iv.context.isValidForGlide) {
                    Glide.with(iv.context)
                        .load(optimizedImageUrl(url))
                        .centerCrop()
                        .into(object : CustomTarget<Drawable?>(iv.width, iv.height) {
                            // The card colour changes only once an image has arrived, so a tile
                            // whose load fails keeps the background it had.
                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable?>?
                            ) {
                                Visibility(true, iv)
                                parentCardView.setCardBackgroundColor(iv.context.resources.getColor(R.color.workout_tile_dark_grey))
                                iv.setImageDrawable(resource)
                            }

                            // Left empty, so the drawable already set on iv stays there when Glide
                            // clears the target.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
                } else {
                    // Only logs the context's class. The tile stays without an image.
                    dumpError("Context Type -> ${iv.context.javaClass}")
                }
            }
        }
    }

    /**
     * Inner class so that bind can reach the delegate's listener and loadImage. Views are looked
     * up with findViewById on each bind rather than being cached.
     */
    inner class WorkoutDelegateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Thumbnail of the most recent bind; a load for any other thumbnail is ignored.
        private var boundThumbnail: String? = null

        /**
         * Rebinds every part of the card from scratch, because holders are recycled between cells.
         * The option tiles are handled first, then the optional label, the image constraints, the
         * card size, the progress views, the target areas, and the panel and colour choice. The
         * background or the thumbnail comes last.
         */
        fun bind(cell: WorkoutCell, item: WorkoutModel) {
            // Screen width is the base for every card size computed further down.
            val screenWidth = getScreenWidth()

            // A null alternatives list counts as zero, so every tile check below works on plain
            // integers.
            val altCount = cell.altWorkouts?.size ?: 0

            // The container that holds the option tiles is shown only when there is at least one
            // alternative.
            Visibility(altCount > 0, itemView.findViewById<ConstraintLayout>(R.id.viewMoreContainer))
            Visibility(
                altCount > 0 && cell.workout.workout?.isSingleVideo == true && cell.woMainButtonType == WoMainButtonType.PILL,
                itemView.findViewById<AppCompatTextView>(R.id.optionalTv)
            )

            // Accent colour from the trainer config, used as fallback for the first option tile
            val accentColour = TrainerRepository.getTrainer()?.getPillBtnAccent()?.let {
                // Any '#' is stripped and one is added back, so both "ff8800" and "#ff8800" parse.
                // Color.parseColor throws IllegalArgumentException for text it cannot parse.
                android.graphics.Color.parseColor("#${it.replace("#", "")}")
            }

            // The INFO view type sets only the view-options link, shown for two or more
            // alternatives. The option tiles keep whatever state they already have.
            if (cell.viewType == HomeCardViewType.INFO.v) {
                Visibility(altCount > 1, itemView.findViewById<AppCompatTextView>(R.id.viewOptions))
            } else {
                // The link is shown for four or more alternatives, or for exactly three when the
                // view type is not NO_VIEW_ALL. For example, three alternatives with NO_VIEW_ALL
                // hide it, three with another type show it, and two always hide it.
                if (!(altCount < 3 || (altCount == 3 && cell.viewType == HomeCardViewType.NO_VIEW_ALL.v))) {
                    itemView.findViewById<AppCompatTextView>(R.id.viewOptions).setVisibility(true)
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.viewOptions).setVisibility(false)
                }
                // INVISIBLE rather than GONE keeps the first tile's space in the row even when
                // there are no alternatives.
                itemView.findViewById<MaterialCardView>(R.id.option1Card).visibility =
                    if (altCount > 0) View.VISIBLE else View.INVISIBLE
                // The second tile is hidden with no alternatives, or with one alternative under
                // NO_VIEW_ALL. With one alternative under another type it stays visible, and its
                // click handler below turns it into a view-more tile.
                itemView.findViewById<MaterialCardView>(R.id.option2Card).visibility =
                    if (altCount < 1 || (altCount == 1 && cell.viewType == HomeCardViewType.NO_VIEW_ALL.v)) View.INVISIBLE else View.VISIBLE
                // The third tile uses GONE, dropping out of the layout, for fewer than two
                // alternatives or for exactly two under NO_VIEW_ALL. With two alternatives under
                // another type it stays visible and its click opens view-more.
                itemView.findViewById<MaterialCardView>(R.id.option3Card).visibility =
                    if (altCount < 2 || (altCount == 2 && cell.viewType == HomeCardViewType.NO_VIEW_ALL.v)) View.GONE else View.VISIBLE

                // Takes the first alternative's title. With no alternatives the text becomes null,
                // but the tile is invisible in that case.
                itemView.findViewById<AppCompatTextView>(R.id.option1).text =
                    cell.altWorkouts?.firstOrNull()?.title
                // Without a second or third alternative the text is assigned to itself, which
                // leaves whatever text the view currently holds in place.
                itemView.findViewById<AppCompatTextView>(R.id.option2).text =
                    if (altCount > 1) cell.altWorkouts?.getOrNull(1)?.title else itemView.findViewById<AppCompatTextView>(
                        R.id.option2
                    ).text
                itemView.findViewById<AppCompatTextView>(R.id.option3).text =
                    if (altCount > 2) cell.altWorkouts?.getOrNull(2)?.title else itemView.findViewById<AppCompatTextView>(
                        R.id.option3
                    ).text

                // Each text view's tag carries its alternative model. A missing alternative sets
                // the tag to null, so no model from a previous bind remains on it.
                itemView.findViewById<AppCompatTextView>(R.id.option1)
                    .setTag(cell.altWorkouts?.firstOrNull())
                itemView.findViewById<AppCompatTextView>(R.id.option2)
                    .setTag(cell.altWorkouts?.getOrNull(1))
                itemView.findViewById<AppCompatTextView>(R.id.option3)
                    .setTag(cell.altWorkouts?.getOrNull(2))

                // A tile's progress bar is shown only when its alternative has a progress value
                // that is neither null nor exactly 0.0.
                val woProgressOption1 = cell.altWorkouts?.firstOrNull()?.workoutProgressPercent
                Visibility(
                    woProgressOption1 != null && woProgressOption1 != 0.0,
                    itemView.findViewById<ProgressBar>(R.id.option1WorkoutProgress)
                )

                val woProgressOption2 = cell.altWorkouts?.getOrNull(1)?.workoutProgressPercent
                Visibility(
                    woProgressOption2 != null && woProgressOption2 != 0.0,
                    itemView.findViewById<ProgressBar>(R.id.option2WorkoutProgress)
                )

                val woProgressOption3 = cell.altWorkouts?.getOrNull(2)?.workoutProgressPercent
                Visibility(
                    woProgressOption3 != null && woProgressOption3 != 0.0,
                    itemView.findViewById<ProgressBar>(R.id.option3WorkoutProgress)
                )

                // Progress is truncated to an Int, so 42.9 becomes 42. A null value becomes 0.
                itemView.findViewById<ProgressBar>(R.id.option1WorkoutProgress).progress =
                    woProgressOption1?.toInt() ?: 0
                itemView.findViewById<ProgressBar>(R.id.option2WorkoutProgress).progress =
                    woProgressOption2?.toInt() ?: 0
                itemView.findViewById<ProgressBar>(R.id.option3WorkoutProgress).progress =
                    woProgressOption3?.toInt() ?: 0

                // Tile background, in order of preference: the alternative's altColor as a solid
                // colour, otherwise its thumbnail through loadImage, otherwise the tile image is
                // hidden. Each let returns Unit, which is non-null, so only one of the three runs.
                cell.altWorkouts?.firstOrNull()?.workout?.altColor?.let {
                    itemView.findViewById<MaterialCardView>(R.id.option1Card)
                        .setCardBackgroundColor(android.graphics.Color.parseColor("#${it.replace("#", "")}"))
                } ?: cell.altWorkouts?.firstOrNull()?.workout?.thumbnail?.let {
                    loadImage(itemView.findViewById(R.id.option1Card), itemView.findViewById(R.id.option1Image), it)
                } ?: Visibility(false, itemView.findViewById<AppCompatImageView>(R.id.option1Image))

                cell.altWorkouts?.getOrNull(1)?.workout?.altColor?.let {
                    itemView.findViewById<MaterialCardView>(R.id.option2Card)
                        .setCardBackgroundColor(android.graphics.Color.parseColor("#${it.replace("#", "")}"))
                } ?: cell.altWorkouts?.getOrNull(1)?.workout?.thumbnail?.let {
                    loadImage(itemView.findViewById(R.id.option2Card), itemView.findViewById(R.id.option2Image), it)
                } ?: Visibility(false, itemView.findViewById<AppCompatImageView>(R.id.option2Image))

                cell.altWorkouts?.getOrNull(2)?.workout?.altColor?.let {
                    itemView.findViewById<MaterialCardView>(R.id.option3Card)
                        .setCardBackgroundColor(android.graphics.Color.parseColor("#${it.replace("#", "")}"))
                } ?: cell.altWorkouts?.getOrNull(2)?.workout?.thumbnail?.let {
                    loadImage(itemView.findViewById(R.id.option3Card), itemView.findViewById(R.id.option3Image), it)
                } ?: Visibility(false, itemView.findViewById<AppCompatImageView>(R.id.option3Image))

                // The click does nothing unless a first alternative exists; otherwise it forwards
                // that alternative for selection.
                itemView.findViewById<MaterialCardView>(R.id.option1Card).setOnClickListener {
                    if (altCount > 0) {
                        cell.altWorkouts?.firstOrNull()?.let {
                            onWorkoutDelegateClickListener.onWorkoutSelected(
                                it
                            )
                        }
                    }
                }

                // With a second alternative the click selects it. Otherwise the tile acts as a
                // view-more button for the whole cell.
                itemView.findViewById<MaterialCardView>(R.id.option2Card).setOnClickListener {
                    if (altCount > 1) {
                        cell.altWorkouts?.getOrNull(1)?.let {
                            onWorkoutDelegateClickListener.onWorkoutSelected(
                                it
                            )
                        }
                    } else {
                        onWorkoutDelegateClickListener.onViewMore(cell)
                    }
                }

                // Same rule as the second tile, shifted by one: a third alternative is selected if
                // present, otherwise view-more is opened.
                itemView.findViewById<MaterialCardView>(R.id.option3Card).setOnClickListener {
                    if (altCount > 2) {
                        cell.altWorkouts?.getOrNull(2)?.let {
                            onWorkoutDelegateClickListener.onWorkoutSelected(
                                it
                            )
                        }
                    } else {
                        onWorkoutDelegateClickListener.onViewMore(cell)
                    }
                }

                // When the main workout has a non-empty localized alt name or is a single video,
                // and there is at least one alternative, the first tile may be restyled below as a
                // plain labelled tile.
                if (altCount > 0 && (!cell.workout.workout?.altNameLocalized.isNullOrEmpty() || cell.workout.workout?.isSingleVideo == true)) {
                    // Fallback title taken by the "guidedVideo" key, with the guidedVideo string
                    // resource passed alongside it.
                    val defaultTitle = itemView.context.keyToString(
                        "guidedVideo",
                        com.seltafen.fitness.ui.R.string.guidedVideo
                    )

                    // Only the TILE button type is restyled: the tile's image and progress bar are
                    // hidden and its text replaced.
                    if (cell.woMainButtonType == WoMainButtonType.TILE) {
                        Visibility(
                            false,
                            itemView.findViewById<AppCompatImageView>(R.id.option1Image),
                            itemView.findViewById<ProgressBar>(R.id.option1WorkoutProgress)
                        )
                        // The first alternative's localized alt name is used when it is non-empty;
                        // otherwise defaultTitle is used.
                        itemView.findViewById<AppCompatTextView>(R.id.option1).text =
                            cell.altWorkouts?.firstOrNull()?.workout?.altNameLocalized?.takeIf { it.isNotEmpty() }
                                ?: defaultTitle

                        // The background is the alternative's altColor, otherwise the trainer
                        // accent. If neither exists, the background set in the earlier tile step
                        // stays.
                        cell.altWorkouts?.firstOrNull()?.workout?.altColor?.let {
                            itemView.findViewById<MaterialCardView>(R.id.option1Card)
                                .setCardBackgroundColor(android.graphics.Color.parseColor("#${it.replace("#", "")}"))
                        } ?: accentColour?.let {
                            itemView.findViewById<MaterialCardView>(R.id.option1Card)
                                .setCardBackgroundColor(it)
                        }
                    }
                }
            }
            // The optional label's visibility follows the main workout's optional flag, and a null
            // flag counts as false.
            Visibility(
                item.workout?.optional == true,
                itemView.findViewById<AppCompatTextView>(R.id.optionalTv)
            )
            // Label text is looked up by the "optionalWorkout" key.
            itemView.findViewById<AppCompatTextView>(R.id.optionalTv).text =
                itemView.context.keyToString("optionalWorkout")

            // Re-anchors the bottom of ivPic on each bind. The old bottom constraint is cleared
            // first so that the one left by a previous bind does not remain. With noTint the image
            // reaches the parent's bottom edge; otherwise it stops at the top of
            // viewMoreContainer.
            val parentLayout =
                itemView.findViewById<AppCompatImageView>(R.id.ivPic).parent as ConstraintLayout
            val constraintSet = ConstraintSet()
            constraintSet.clone(parentLayout)
            if (cell.workout.workout?.noTint == true) {
                constraintSet.clear(
                    com.dgates.app.R.id.ivPic,
                    ConstraintSet.BOTTOM
                )
                constraintSet.connect(
                    com.dgates.app.R.id.ivPic,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )
            } else {
                constraintSet.clear(
                    com.dgates.app.R.id.ivPic,
                    ConstraintSet.BOTTOM
                )
                constraintSet.connect(
                    com.dgates.app.R.id.ivPic,
                    ConstraintSet.BOTTOM,
                    com.dgates.app.R.id.viewMoreContainer,
                    ConstraintSet.TOP
                )
            }
            // Nothing changes on screen until the cloned and edited set is applied back to the
            // same parent layout.
            constraintSet.applyTo(
                itemView.findViewById<AppCompatImageView>(R.id.ivPic).parent as ConstraintLayout
            )
            // The view-options link always opens view-more for the whole cell, whatever branch set
            // its visibility.
            itemView.findViewById<AppCompatTextView>(R.id.viewOptions).setOnClickListener {
                onWorkoutDelegateClickListener.onViewMore(cell)
            }
            // 30dp horizontal padding converted to pixels
            val cardPadding = (30 * itemView.context.resources.displayMetrics.density + 0.5F).toInt()
            // The card is the screen width minus the rounded 30dp padding. For example, 1080px at
            // density 3 gives (90 + 0.5).toInt() = 90, so 990px.
            val cardWidth = screenWidth - cardPadding
            // REST, NOT_ASSIGNED and NO_WORKOUT are not workouts. Kotlin's nullable String equals
            // returns false for a null type against these values, so a null type counts as a
            // workout here.
            var isWorkout =
                !(item.workout?.type.equals(HomeDataUtils.WorkoutTypes.REST.value)) && !item.workout?.type.equals(
                    HomeDataUtils.WorkoutTypes.NOT_ASSIGNED.value
                )
            isWorkout =
                isWorkout && !item.workout?.type.equals(HomeDataUtils.WorkoutTypes.NO_WORKOUT.value)
            // Real workouts size fakeBg at cardWidth by cardWidth / heightPattern. A 990px card is
            // 990px tall for a normal workout and 990 / 1.25 = 792px tall for cardio.
            if (isWorkout) {
                var heightPattern: Float = 1f
                if (item.workout?.type.equals(HomeDataUtils.WorkoutTypes.CARDIO.value)) {
                    heightPattern = 1.25f
                }
                val cardHeight = (cardWidth / heightPattern).toInt()

                // The layout params are changed in place, so requestLayout is what makes the new
                // height and width take effect on the next pass.
                itemView.findViewById<View>(R.id.fakeBg).requestLayout()
                itemView.findViewById<View>(R.id.fakeBg).layoutParams.height = cardHeight
                itemView.findViewById<View>(R.id.fakeBg).layoutParams.width = cardWidth
                // The outer card wraps its content, so its height follows fakeBg rather than a
                // fixed size.
                itemView.findViewById<CardView>(R.id.workoutLayout).layoutParams.height =
                    ViewGroup.LayoutParams.WRAP_CONTENT

                // Tapping the card selects the main workout. The REST check is made again inside
                // the listener, at tap time.
                itemView.findViewById<CardView>(R.id.workoutLayout).setOnClickListener {
                    if (!item.workout?.type.equals(HomeDataUtils.WorkoutTypes.REST.value)) {
                        onWorkoutDelegateClickListener.onWorkoutSelected(item)
                    }
                }
            } else if (cell.showRedirection != null) {
                val cardHeight = when (cell.showRedirection) {
                    WO_REDIRECTION.PROGRAM_FUTURE -> {
                        itemView.resources.getDimensionPixelOffset(com.seltafen.fitness.ui.R.dimen.dimen_90)
                    }

                    else -> {
                        (cardWidth / 1.7f).toInt()
                    }
                }
                itemView.findViewById<CardView>(R.id.workoutLayout).requestLayout()
                itemView.findViewById<CardView>(R.id.workoutLayout).layoutParams.height = cardHeight
                itemView.findViewById<CardView>(R.id.workoutLayout).layoutParams.width = cardWidth
                // The card's own click is removed, so only the browse button in the no-workout
                // panel reacts to taps.
                itemView.findViewById<CardView>(R.id.workoutLayout).setOnClickListener(null)
            } else {
                // Any other non-workout card with no redirection is a third as tall as it is wide,
                // so 990px gives 330px, and it has no click handler.
                itemView.findViewById<CardView>(R.id.workoutLayout).requestLayout()
                itemView.findViewById<CardView>(R.id.workoutLayout).layoutParams.height =
                    (cardWidth / 3f).toInt()
                itemView.findViewById<CardView>(R.id.workoutLayout).layoutParams.width = cardWidth
                itemView.findViewById<CardView>(R.id.workoutLayout).setOnClickListener(null)

            }
            // The safe call skips the assignment if the lookup returns null. A null percentage
            // shows 0.
            itemView.findViewById<ProgressBar>(R.id.workoutFatProgress)
                ?.progress = item.workoutProgressPercent?.toInt() ?: 0
            // A null percentage also takes this branch, because null compared with 0 is unequal,
            // so vWorkoutProgressBar is visible only when the value truncates to exactly 0.
            if (item.workoutProgressPercent?.toInt() != 0) {
                itemView.findViewById<View>(R.id.vWorkoutProgressBar).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<View>(R.id.vWorkoutProgressBar).visibility = View.VISIBLE
            }
            itemView.findViewById<AppCompatTextView>(R.id.workoutHeader).text = item.title
            itemView.findViewById<AppCompatTextView>(R.id.bodyPart).text = item.workout?.nameLocalized
            // Target-area ids are mapped to display names through the tag wrap. Ids without a
            // mapping are skipped, and if the wrap itself is null no names are collected.
            val tagsHashMap = TagsRepository.getTagWrap(TAGS.TARGETAREAS.value)
            val targetAreas = mutableListOf<String>()

            // With no target areas the text is hidden. Otherwise it is shown with the collected
            // names joined by ", ", which can be an empty string when none of them mapped.
            if (item.workout?.targetArea.isNullOrEmpty())
                itemView.findViewById<AppCompatTextView>(R.id.impactedPart)
                    .setVisibility(View.GONE)
            else {
                item.workout?.targetArea?.forEach {
                    tagsHashMap?.valueOf(it)?.let { it1 -> targetAreas.add(it1) }
                }

                itemView.findViewById<AppCompatTextView>(R.id.impactedPart).text =
                    targetAreas.joinToString(", ")
                itemView.findViewById<AppCompatTextView>(R.id.impactedPart)
                    .setVisibility(View.VISIBLE)
            }
            // The body-part icon depends on how many names were actually collected, not on the raw
            // ids, so it can be hidden while the text view is shown.
            itemView.findViewById<AppCompatImageView>(R.id.ivImapactedBodyPart)
                .toggleVisibility(targetAreas.size > 0)

            // All three overlay icons follow showsHomeCardPattern. The branches below may still
            // change individual icons.
            Visibility(
                cell.showsHomeCardPattern,
                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon),
                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon_rest),
                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon_no_workout)
            )

            // The if/else chain shows one panel per workout type and yields the background colours
            // as its value. NOT_ASSIGNED gives the trainer background accent as one colour, or the
            // rest-day colours when there is none. NO_WORKOUT, REST and unknown types give the
            // rest-day colours, CARDIO gives the cardio colours, and WORKOUT gives the workout
            // colours.
            val gradient: IntArray = if (item.workout?.type.equals(HomeDataUtils.WorkoutTypes.NOT_ASSIGNED.value)) {
                itemView.findViewById<AppCompatTextView>(R.id.duration).text =
                    getMinuteSecondNotation(item.workout?.duration)
                itemView.findViewById<ConstraintLayout>(R.id.cl_no_workout).visibility =
                    View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.cl_rest_day).visibility =
                    View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.cl_workout).visibility =
                    View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon_no_workout)
                    .visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_no_workout)
                    .visibility = View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned)
                    .gravity =
                    Gravity.CENTER
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned_label)
                    .gravity = Gravity.CENTER

                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned)
                    .setTextColor(Color.BLACK)
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned_label)
                    .setTextColor(Color.BLACK)

                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned)
                    .typeface =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratsemibold)
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned_label)
                    .typeface =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)

                // The browse button and its description label appear only for the WORKOUT, PROGRAM
                // and WORKOUT_FUTURE redirections; PROGRAM_FUTURE and null hide both.
                Visibility(
                    cell.showRedirection == WO_REDIRECTION.WORKOUT
                        || cell.showRedirection == WO_REDIRECTION.PROGRAM
                        || cell.showRedirection == WO_REDIRECTION.WORKOUT_FUTURE,
                    itemView.findViewById<AppCompatButton>(R.id.browseWorkouts),
                    itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned_label)
                )
                // Trainer accents use the same '#' normalisation as the tile accent. A missing
                // trainer or accent leaves the value null.
                val accentColor = TrainerRepository.getTrainer()?.getPillBtnAccent()?.let {
                    android.graphics.Color.parseColor("#${it.replace("#", "")}")
                }
                val backgroundAccentColor = TrainerRepository.getTrainer()?.getBgAccent()?.let {
                    android.graphics.Color.parseColor("#${it.replace("#", "")}")
                }
                (itemView.findViewById<AppCompatButton>(R.id.browseWorkouts).background as? GradientDrawable)?.let {
                    // The button is tinted only when its background is a GradientDrawable and an
                    // accent colour exists; otherwise it keeps its layout background.
                    accentColor?.let { color ->
                        it.setColor(color)
                    }
                }

                // Only the WORKOUT redirection uses the browseWorkouts string. Every other case,
                // null included, uses the "browsePrograms" key.
                itemView.findViewById<AppCompatButton>(R.id.browseWorkouts).text =
                    if (cell.showRedirection == WO_REDIRECTION.WORKOUT) itemView.context.getString(
                        com.seltafen.fitness.ui.R.string.browseWorkouts
                    ) else itemView.context.keyToString("browsePrograms")

                // textViewWidth holds the dimen_20 offset, which is used as the title's horizontal
                // margins in both cases below.
                val textViewParent =
                    itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned).parent as ConstraintLayout
                val constraintSet = ConstraintSet()
                constraintSet.clone(textViewParent)
                val textViewParams =
                    itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned).layoutParams as ConstraintLayout.LayoutParams
                val textViewWidth =
                    itemView.resources.getDimensionPixelOffset(com.seltafen.fitness.ui.R.dimen.dimen_20)
                // PROGRAM_FUTURE pins the title to both the top and bottom of its parent with no
                // top margin, which centres it vertically. Every other case adds a dimen_20 top
                // margin and clears the bottom constraint, so the title hangs from the top.
                when (cell.showRedirection) {
                    WO_REDIRECTION.PROGRAM_FUTURE -> {

                        textViewParams.setMargins(
                            textViewWidth,
                            0,
                            textViewWidth,
                            0
                        )
                        constraintSet.connect(
                            com.dgates.app.R.id.tv_no_workout_assigned,
                            ConstraintSet.BOTTOM,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.BOTTOM,
                            0
                        )
                        constraintSet.connect(
                            com.dgates.app.R.id.tv_no_workout_assigned,
                            ConstraintSet.TOP,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.TOP,
                            0
                        )
                    }

                    else -> {
                        textViewParams.setMargins(
                            textViewWidth,
                            itemView.resources.getDimensionPixelOffset(
                                com.seltafen.fitness.ui.R.dimen.dimen_20
                            ),
                            textViewWidth,
                            0
                        )
                        itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned).layoutParams =
                            textViewParams
                        constraintSet.clear(
                            com.dgates.app.R.id.tv_no_workout_assigned,
                            ConstraintSet.BOTTOM
                        )
                    }
                }
                // The edited params are assigned back to the title before the constraint set is
                // applied to the title's parent.
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned).layoutParams =
                    textViewParams
                constraintSet.applyTo(textViewParent)

                // Each redirection selects a title and sets the gloss image's scale type: FIT_END
                // for the four redirections and FIT_START with the plain no-workout title
                // otherwise. Both FUTURE cases pass, for example, "5 " plus the days string into
                // programStartsInTitle when daysUntilStart is 5.
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned).text = when {
                    cell.showRedirection == WO_REDIRECTION.WORKOUT -> {
                        itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_no_workout).scaleType =
                            ImageView.ScaleType.FIT_END
                        itemView.context.keyToString(
                            "noWorkoutBrowseTitle"
                        )
                    }

                    cell.showRedirection == WO_REDIRECTION.PROGRAM -> {
                        itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_no_workout).scaleType =
                            ImageView.ScaleType.FIT_END
                        itemView.context.keyToString(
                            "noWorkoutProgramTitle"
                        )
                    }

                    cell.showRedirection == WO_REDIRECTION.WORKOUT_FUTURE -> {
                        itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_no_workout).scaleType =
                            ImageView.ScaleType.FIT_END
                        itemView.context.keyToString(
                            "programStartsInTitle",
                            com.seltafen.fitness.ui.R.string.programStartsInTitle,
                            cell.daysUntilStart.toString() + " " + itemView.context.getString(R.string.days)
                        )
                    }

                    cell.showRedirection == WO_REDIRECTION.PROGRAM_FUTURE -> {
                        itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_no_workout).scaleType =
                            ImageView.ScaleType.FIT_END
                        itemView.context.keyToString(
                            "programStartsInTitle",
                            com.seltafen.fitness.ui.R.string.programStartsInTitle,
                            cell.daysUntilStart.toString() + " " + itemView.context.getString(R.string.days)
                        )
                    }

                    else -> {
                        itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_no_workout).scaleType =
                            ImageView.ScaleType.FIT_START
                        itemView.context.getString(
                            com.seltafen.fitness.ui.R.string.noWorkoutTitle
                        )
                    }
                }

                // The description follows the same redirection cases. Only WORKOUT_FUTURE and
                // PROGRAM_FUTURE share the programStartsIn description, the first looked up by key
                // and the second taken from resources.
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned_label).text =
                    when {
                        cell.showRedirection == WO_REDIRECTION.WORKOUT -> {
                            itemView.context.keyToString(
                                "noWorkoutBrowseDescription"
                            )
                        }

                        cell.showRedirection == WO_REDIRECTION.PROGRAM -> {
                            itemView.context.keyToString(
                                "noWorkoutProgramDescription"
                            )
                        }

                        cell.showRedirection == WO_REDIRECTION.WORKOUT_FUTURE -> {
                            itemView.context.keyToString(
                                "programStartsInDescription"
                            )
                        }

                        cell.showRedirection == WO_REDIRECTION.PROGRAM_FUTURE -> {
                            itemView.context.getString(
                                com.seltafen.fitness.ui.R.string.programStartsInDescription
                            )
                        }

                        else -> {
                            itemView.context.getString(com.seltafen.fitness.ui.R.string.noWorkoutDescription)
                        }
                    }

                // The button forwards the cell's redirection value. When the redirection is null
                // the tap does nothing.
                itemView.findViewById<AppCompatButton>(R.id.browseWorkouts)
                    .setOnClickListener {
                        cell.showRedirection?.let { it1 ->
                            onWorkoutDelegateClickListener.onWorkoutRedirect(
                                it1
                            )
                        }
                    }

                // One trainer background colour is wrapped in a one-element array, which the
                // drawable step later turns into a solid ColorDrawable.
                if (backgroundAccentColor == null) ConfigUtils.getRestDayColors() else intArrayOf(
                    backgroundAccentColor
                )
            } else if (item.workout?.type.equals(HomeDataUtils.WorkoutTypes.NO_WORKOUT.value)) {
                // NO_WORKOUT reuses the no-workout panel but left-aligns the text in white bold
                // fonts, shows the overlay icon and gloss, hides the browse button and always uses
                // the plain no-workout title and description.
                itemView.findViewById<AppCompatTextView>(R.id.duration).text =
                    getMinuteSecondNotation(item.workout?.duration)
                itemView.findViewById<ConstraintLayout>(R.id.cl_no_workout).visibility =
                    View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.cl_rest_day).visibility =
                    View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.cl_workout).visibility =
                    View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon_no_workout)
                    .visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_no_workout)
                    .visibility = View.VISIBLE
                Visibility(false, itemView.findViewById<AppCompatButton>(R.id.browseWorkouts))
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned)
                    .gravity = Gravity.START
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned_label)
                    .gravity = Gravity.START

                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned)
                    .setTextColor(Color.WHITE)
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned_label)
                    .setTextColor(Color.WHITE)

                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned)
                    .typeface =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratbold)
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned_label)
                    .typeface =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratsemibold)


                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_no_workout).scaleType =
                    ImageView.ScaleType.FIT_START

                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned).text =
                    itemView.context.getString(
                        com.seltafen.fitness.ui.R.string.noWorkoutTitle,
                    )
                itemView.findViewById<AppCompatTextView>(R.id.tv_no_workout_assigned_label).text =
                    itemView.context.getString(com.seltafen.fitness.ui.R.string.noWorkoutDescription)
                ConfigUtils.getRestDayColors()
            } else if (item.workout?.type.equals(HomeDataUtils.WorkoutTypes.REST.value)) {
                // REST only fills the duration and shows the rest-day panel. Its background is
                // assigned in the thumbnail step.
                itemView.findViewById<AppCompatTextView>(R.id.duration).text =
                    getMinuteSecondNotation(item.workout?.duration)
                itemView.findViewById<ConstraintLayout>(R.id.cl_rest_day).visibility =
                    View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.cl_no_workout).visibility =
                    View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.cl_workout).visibility =
                    View.GONE
                ConfigUtils.getRestDayColors()
            } else if (item.workout?.type.equals(HomeDataUtils.WorkoutTypes.CARDIO.value)) {
                // HIIT total is warmUp + rounds × (highIntensity + steadyState) + coolDown, with
                // each missing part counted as 0. For example, 300, 4 rounds of 30 + 60 and 120
                // give 300 + 360 + 120 = 780. LISS uses the workout's own duration; other subtypes
                // give 0; a null workout gives null.
                val duration = item.workout?.let {
                    (when (item.workout?.subType) {
                        CardioType.HIIT.value ->
                            (it.warmUp?.duration()
                                ?: 0) + ((it.rounds
                                ?: 0) * ((it.highIntensity?.duration()
                                ?: 0) + (it.steadyState?.duration()
                                ?: 0))) + (it.coolDown?.duration() ?: 0)

                        CardioType.LISS.value ->
                            it.duration
                        else -> null
                    }) ?: 0
                }
                // The subtype's tag name replaces the header text set from item.title, falling
                // back to the cardio string when the wrap or the tag is missing.
                val subType =
                    TagsRepository.getTagWrap(TAGS.WOSUBTYPES.value)?.valueOf(item.workout?.subType)
                        ?: itemView.context.getString(
                            com.seltafen.fitness.ui.R.string.cardio
                        )

                itemView.findViewById<AppCompatTextView>(R.id.duration).text =
                    getMinuteSecondNotation(duration)
                itemView.findViewById<AppCompatTextView>(R.id.workoutHeader).text =
                    subType
                itemView.findViewById<ConstraintLayout>(R.id.cl_workout).visibility =
                    View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.cl_rest_day).visibility =
                    View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.cl_no_workout).visibility =
                    View.GONE
                // Cardio cards get the cycle icon in the overlay slot, replacing any icon left by
                // an earlier bind.
                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon).setImageDrawable(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.ic_cycle_outline_white
                    )
                )
                ConfigUtils.getCardioColors()
            } else if (item.workout?.type.equals(HomeDataUtils.WorkoutTypes.WORKOUT.value)) {

                // Regular workouts follow the cardio steps, but with the workout string as the
                // header fallback, the stored duration and the heart icon.
                val subType =
                    TagsRepository.getTagWrap(TAGS.WOSUBTYPES.value)?.valueOf(item.workout?.subType)
                        ?: itemView.context.getString(
                            R.string.workout
                        )

                itemView.findViewById<AppCompatTextView>(R.id.duration).text =
                    getMinuteSecondNotation(item.workout?.duration)
                itemView.findViewById<AppCompatTextView>(R.id.workoutHeader).text =
                    subType
                itemView.findViewById<ConstraintLayout>(R.id.cl_workout).visibility =
                    View.VISIBLE
                itemView.findViewById<ConstraintLayout>(R.id.cl_rest_day).visibility =
                    View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.cl_no_workout).visibility =
                    View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon).setImageDrawable(
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.ic_heart_outline_white
                    )
                )
                ConfigUtils.getWorkoutColors()
            } else {
                // Any other type, null included, uses the rest-day colours and leaves the panel
                // visibility unchanged.
                ConfigUtils.getRestDayColors()
            }

            // The shadow colour setters exist only from API 28, so elevation and shadow colours
            // are set together behind this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                itemView.findViewById<CardView>(R.id.workoutLayout).cardElevation =
                    itemView.resources.getDimension(R.dimen.margin_6)
                itemView.findViewById<CardView>(R.id.workoutLayout).outlineAmbientShadowColor =
                    ContextCompat.getColor(itemView.context, R.color.black_shadow)
                itemView.findViewById<CardView>(R.id.workoutLayout).outlineSpotShadowColor =
                    ContextCompat.getColor(itemView.context, R.color.black_shadow)
            }

            // More than one colour gives a top-right to bottom-left gradient from ViewUtils, with
            // 12dp converted to pixels passed as its last argument. A single colour gives a solid
            // ColorDrawable.
            val bgColor = if (gradient.size > 1) {
                ViewUtils.getGradientDrawable(
                    gradient,
                    GradientDrawable.Orientation.TR_BL,
                    itemView.context.dipToPixels(12.0F).toFloat()
                )
            } else {
                ColorDrawable(gradient.first())
            }

            // These resets undo what a previous bind's image load changed: ivPic is hidden, the
            // tile container is transparent and the gloss is shown. A successful load reverses all
            // three again.
            Visibility(false, itemView.findViewById<AppCompatImageView>(R.id.ivPic))
            itemView.findViewById<ConstraintLayout>(R.id.viewMoreContainer)
                .setBackgroundColor(Color.TRANSPARENT)
            Visibility(true, itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_workout))
            val thumbnail = item.workout?.thumbnail
            // Recorded before any load starts, so that a later result can be checked against the
            // most recent bind.
            boundThumbnail = thumbnail

            // Without a thumbnail the colours are painted onto whichever panel this type showed.
            // Types that matched no branch fall to the workout panel.
            if (thumbnail.isNullOrEmpty()) {
                if (item.workout?.type.equals(HomeDataUtils.WorkoutTypes.REST.value)) {
                    itemView.findViewById<ConstraintLayout>(R.id.cl_rest_day).background = bgColor
                } else if (item.workout?.type.equals(HomeDataUtils.WorkoutTypes.NO_WORKOUT.value)
                    || item.workout?.type.equals(HomeDataUtils.WorkoutTypes.NOT_ASSIGNED.value)) {
                    itemView.findViewById<ConstraintLayout>(R.id.cl_no_workout).background =
                        bgColor
                } else {
                    itemView.findViewById<ConstraintLayout>(R.id.cl_workout).let {
                        val altColor = item.workout?.altColor

                        // A workout with an altColor gets that solid colour instead of the
                        // gradient, and its overlay icon and gloss are hidden.
                        it.background =
                            if (altColor.isNullOrEmpty()) {
                                bgColor
                            } else {
                                Visibility(
                                    false,
                                    itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon),
                                    itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_workout)
                                )
                                ColorDrawable(Color.parseColor("#${altColor.replace("#", "")}"))
                            }
                    }
                }
                // The gradient layer stays hidden, since there is no image for it to cover.
                itemView.findViewById<View>(R.id.gradient_before).visibility = View.GONE
            } else {
                // The gradient layer starts hidden and the coloured background shows while the
                // image loads; the callback decides whether the gradient appears.
                itemView.findViewById<View>(R.id.gradient_before).visibility = View.GONE
                itemView.findViewById<ConstraintLayout>(R.id.cl_workout).let {
                    it.background = bgColor

                    // Posted so that the panel has been measured. The target is square at the
                    // panel's width, so the image is centre-cropped to width by width.
                    it.post {
                        if (it.context.isValidForGlide) {
                            // The catch prints any exception thrown while the request is built.
                            // CustomTarget throws IllegalArgumentException when its size is not
                            // positive, which happens if the panel still has zero width.
                            try {
                                Glide.with(it.context)
                                    .load(optimizedImageUrl(item.workout?.thumbnail ?: ""))
                                    .centerCrop()
                                    .into(object : CustomTarget<Drawable?>(it.width, it.width) {
                                        // Only logs. The drawable already set on ivPic is not
                                        // removed.
                                        override fun onLoadCleared(placeholder: Drawable?) {
                                            dump("glide onLoadCleared")
                                        }

                                        override fun onResourceReady(
                                            resource: Drawable,
                                            transition: Transition<in Drawable?>?
                                        ) {
                                            dump("glide onResourceReady")
                                            // A holder rebound to a different thumbnail drops this
                                            // result, so a slow load cannot overwrite the newer
                                            // card. Two binds with the same thumbnail both pass
                                            // this check.
                                            if (boundThumbnail != thumbnail) return
                                            Visibility(
                                                true,
                                                it.findViewById<AppCompatImageView>(R.id.ivPic)
                                            )
                                            // Behind the image the tile container turns black for
                                            // tinted cards and stays transparent for noTint cards,
                                            // matching the ivPic anchoring chosen earlier.
                                            it.findViewById<ConstraintLayout>(R.id.viewMoreContainer)
                                                .setBackgroundColor(if (cell.workout.workout?.noTint == true) Color.TRANSPARENT else Color.BLACK)
                                            it.findViewById<AppCompatImageView>(R.id.ivPic)
                                                .setImageDrawable(
                                                    resource
                                                )
                                            // The gradient over the image appears unless the
                                            // workout is marked noTint.
                                            Visibility(
                                                cell.workout.workout?.noTint != true,
                                                it.findViewById<View>(R.id.gradient_before)
                                            )

                                            // Once the photo is shown, the overlay icon and the
                                            // gloss are hidden, so they do not sit on top of it.
                                            Visibility(
                                                false,
                                                it.findViewById<AppCompatImageView>(R.id.iv_overlay_icon),
                                                it.findViewById<AppCompatImageView>(R.id.iv_overlay_gloss_workout)
                                            )
                                        }

                                    })
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            // Only logs the context's class. The card keeps the coloured
                            // background set before the post.
                            dumpError("Context Type -> ${it.context.javaClass}")
                        }
                    }
                }
            }
        }
    }
}
