/*
 * Binds the intro screen's header cell: a title, a subtitle, an optional button, and either a
 * static image or a swipeable banner pager with tab indicators. The RecyclerView adapter calls
 * isForViewType to route IntroHeaderCell items here, then onCreateViewHolder inflates the layout
 * and onBindViewHolder passes the cell to the holder's bind. When the cell has more than one
 * image, bind starts a Handler loop that advances the pager every 4 seconds. That loop keeps its
 * page index in the delegate-wide currentItem, so every holder made by this delegate shares one
 * index and the loop starts at most once. The loop stops when the activity is destroyed.
 */
package com.seltafen.fitness.intro.delegates

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroHeaderCell
import com.seltafen.fitness.intro.adapters.BannerPagerAdapter
import com.seltafen.fitness.intro.adapters.IntroAdapter
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.google.android.material.tabs.TabLayoutMediator
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.android.synthetic.main.item_intro_header.view.*

class IntroHeaderDelegate constructor(
    val onIntroBannerListener: IntroAdapter.OnIntroBannerListener,
    val fragmentActivity: FragmentActivity
) :
    AbsListItemAdapterDelegate<IntroHeaderCell, Cell, IntroHeaderDelegate.IntroHeaderViewHolder>() {

    // Shared page index for the auto-advance loop; -1 means the loop has not started yet, and it
    // never returns to -1 once set.
    var currentItem = -1

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is IntroHeaderCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): IntroHeaderViewHolder {
        return IntroHeaderViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_intro_header, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: IntroHeaderCell,
        holder: IntroHeaderViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class IntroHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var mediator: TabLayoutMediator? = null

        fun bind(item: IntroHeaderCell) {

            itemView.apply {
                // Visibility is given whether each text is non-empty, so null and empty strings
                // are treated the same.
                Visibility(!item.title.isNullOrEmpty(), tvTitle)
                Visibility(!item.subtitle.isNullOrEmpty(), tvSubtitle)

                tvTitle.setText(item.title)
                tvSubtitle.setText(item.subtitle)

                // A non-null image list, even an empty one, selects the pager; null selects the
                // static image.
                if (item.images != null) {

                    tabLayout.visibility = View.VISIBLE
                    imageIv.visibility = View.GONE
                    // Each bind builds a new adapter, so a recycled holder never keeps the
                    // previous cell's pages.
                    viewPager.adapter = BannerPagerAdapter(fragmentActivity, item.images)
                    Visibility(item.images.size > 1, tabLayout)
                    // The previous mediator is detached first, because a TabLayoutMediator refuses
                    // to attach while another is still attached; its tab callback is empty, so
                    // tabs get no text.
                    mediator?.detach()
                    mediator = TabLayoutMediator(tabLayout, viewPager) { _, _ ->

                    }.also { it.attach() }

                    // A Handler created without arguments posts to the looper of the thread
                    // running bind.
                    val handler = Handler()
                    // Advances the banner pager every 4 seconds, wrapping to the first page
                    val Update = object : Runnable {
                        override fun run() {
                            // With 3 images the index goes 0 → 1 → 2 → 0: when the next index
                            // equals the size, it wraps to 0.
                            currentItem =
                                if (currentItem + 1 == item.images.size) 0 else currentItem + 1
                            // The pager is looked up on every tick; if it is not found, the page
                            // change is skipped but the loop still reschedules.
                            findViewById<ViewPager2>(R.id.viewPager)?.setCurrentItem(
                                currentItem,
                                true
                            )
                            handler.postDelayed(this, 4000)
                        }
                    }

                    // The loop starts only once per delegate and only for two or more images,
                    // because a single page has nothing to rotate.
                    if (currentItem == -1 && item.images.size > 1) {
                        currentItem = 0
                        handler.postDelayed(Update, 4000)
                        fragmentActivity.lifecycle.addObserver(object : LifecycleEventObserver {
                            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                                // Removing the callbacks on ON_DESTROY stops the self-rescheduling
                                // runnable, which would otherwise keep posting indefinitely.
                                if (event == Lifecycle.Event.ON_DESTROY) handler.removeCallbacks(Update)
                            }
                        })
                    }
                } else {
                    imageIv.visibility = View.VISIBLE
                    tabLayout.visibility = View.GONE
                }

                if (item.buttonText != null) {
                    Visibility(true, headerBtn)
                    headerBtn.setText(item.buttonText)

                } else
                    Visibility(false, headerBtn)

                // The click listener is set even when the button is hidden, and it reports the
                // whole cell.
                headerBtn.setOnClickListener { onIntroBannerListener.onBannerButtonClicked(item) }


            }
        }
    }
}
