/*
 * Binds the intro list's action cards: an icon or a circular remote image, a title, an optional
 * arrow, and a click handler. The adapter routes IntroItemCell items here through isForViewType,
 * and onCreateViewHolder and onBindViewHolder hand each cell to the holder's bind. bind chooses
 * the image in order: the cell's url if present, otherwise a built-in icon picked by the cell's
 * IntroType. Built-in icons are tinted with the trainer's home tint colour when one exists, or
 * with a per-type default colour otherwise. On API 28 and above it also sets the card's elevation
 * and shadow colours.
 */
package com.seltafen.fitness.intro.delegates

import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroItemCell
import com.seltafen.fitness.intro.IntroType
import com.seltafen.fitness.support.extension.loadCircularImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.repository.core.TrainerRepository
import com.bumptech.glide.request.target.ViewTarget
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_intro.view.*

class IntroItemDelegate constructor(
    val onCellClickListener: OnCellClickListner
) :
    AbsListItemAdapterDelegate<IntroItemCell, Cell, IntroItemDelegate.IntroItemViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is IntroItemCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): IntroItemViewHolder {
        return IntroItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_intro, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: IntroItemCell,
        holder: IntroItemViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class IntroItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: IntroItemCell) {

            itemView.apply {

                // The trainer's colour string has any "#" removed and one prepended, so "#1A2B3C"
                // and "1A2B3C" both parse as "#1A2B3C". Color.parseColor throws on text it cannot
                // parse. This is null when there is no trainer or no colour.
                val tintColor = TrainerRepository.trainer?.getHomeTintColor()?.let {
                    Color.parseColor("#" + it.replace("#", ""))
                }

                // This stays null unless a url is present, and the built-in icon branch below
                // depends on that null.
                var target: ViewTarget<*, *>? = null

                item.url?.let {
                    // The colour filter is cleared before loading a remote image, because a
                    // recycled view may still carry the tint from an earlier icon bind.
                    ivImage.clearColorFilter()
                    target = ivImage.loadCircularImage(it)
                }

                // This branch runs only when no remote image was requested, so built-in icons
                // never overwrite a loaded url image.
                if (target == null)
                    when (item.type) {
                        // Each type gets its own icon. The trainer tint, when present, overrides
                        // the type's default colour.
                        IntroType.EXPLORE_PLAN -> {
                            ivImage.setImageResource(R.drawable.ic_explore_plans)
                            ivImage.setColorFilter(
                                tintColor ?: ContextCompat.getColor(
                                    context,
                                    R.color.intro_card_green
                                )
                            )
                        }
                        // COMPLETE_ONBOARDING and FAQ share the same yellow default.
                        IntroType.COMPLETE_ONBOARDING -> {
                            ivImage.setImageResource(R.drawable.ic_complete_profile)
                            ivImage.setColorFilter(
                                tintColor ?: ContextCompat.getColor(
                                    context,
                                    R.color.intro_card_yellow
                                )
                            )
                        }
                        // Blue default for the connect-trainer card.
                        IntroType.CONNECT_TRAINER -> {
                            ivImage.setImageResource(R.drawable.ic_connect_trainer)
                            ivImage.setColorFilter(
                                tintColor ?: ContextCompat.getColor(
                                    context,
                                    R.color.intro_card_blue
                                )
                            )
                        }
                        // Purple default for the transformation card.
                        IntroType.TRANSFORMATION -> {
                            ivImage.setImageResource(R.drawable.ic_transformation)
                            ivImage.setColorFilter(
                                tintColor ?: ContextCompat.getColor(
                                    context,
                                    R.color.intro_card_purple
                                )
                            )
                        }
                        // Red default for the testimonials card.
                        IntroType.TESTIMONIALS -> {
                            ivImage.setImageResource(R.drawable.ic_testimonial)
                            ivImage.setColorFilter(
                                tintColor ?: ContextCompat.getColor(
                                    context,
                                    R.color.intro_card_red
                                )
                            )
                        }
                        // FAQ reuses the yellow default also used by COMPLETE_ONBOARDING.
                        IntroType.FAQ -> {
                            ivImage.setImageResource(R.drawable.ic_faq)
                            ivImage.setColorFilter(
                                tintColor ?: ContextCompat.getColor(
                                    context,
                                    R.color.intro_card_yellow
                                )
                            )
                        }
                        else -> {
                        }
                    }

                // setText receives the cell's title value as given.
                tvTitle.setText(item.title)

                // Visibility is given the cell's showArrow flag for the arrow view.
                Visibility(item.showArrow, ivArrow)

                // The whole card is the click target and reports the bound cell, not its position.
                setOnClickListener {
                    onCellClickListener.onCellClick(item)
                }

                // outlineAmbientShadowColor and outlineSpotShadowColor exist only from API 28 (P),
                // so the elevation and shadow styling is applied only on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    layout_card.setCardElevation(
                        resources.getDimension(R.dimen.dimen_3)
                    )
                    layout_card.outlineAmbientShadowColor =
                        ContextCompat.getColor(context, R.color.black)
                    layout_card.outlineSpotShadowColor =
                        ContextCompat.getColor(context, R.color.black_shadow_revised)
                }
            }
        }
    }
}
