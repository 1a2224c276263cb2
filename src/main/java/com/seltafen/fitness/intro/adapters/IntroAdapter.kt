/*
 * Renders the intro screen's mixed list of Cells through adapter delegates. The init block
 * registers one delegate per cell type and hands each the listener or lifecycle owner it needs,
 * while update replaces the whole list. Host screens implement the nested listener interfaces to
 * receive taps from the header banner, video, programs and connect cells.
 */
package com.seltafen.fitness.intro.adapters

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.seltafen.fitness.intro.IntroHeaderCell
import com.seltafen.fitness.intro.IntroProgramsCell
import com.seltafen.fitness.intro.IntroProgramsItemCell
import com.seltafen.fitness.intro.IntroVideoCell
import com.seltafen.fitness.intro.delegates.IntroAboutMeDelegate
import com.seltafen.fitness.intro.delegates.IntroConnectDelegate
import com.seltafen.fitness.intro.delegates.IntroHeaderDelegate
import com.seltafen.fitness.intro.delegates.IntroItemDelegate
import com.seltafen.fitness.intro.delegates.IntroPacksDelegate
import com.seltafen.fitness.intro.delegates.IntroProgramsDelegate
import com.seltafen.fitness.intro.delegates.IntroTestimonialDelegate
import com.seltafen.fitness.intro.delegates.IntroTitleDelegate
import com.seltafen.fitness.intro.delegates.IntroTransformationsDelegate
import com.seltafen.fitness.intro.delegates.IntroVideoDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.home.cardView.adapter.HomeCardAdapter
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.LiveSessionHomeDelegate
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.fitness.ui.planpurchase.adapter.PlanPurchaseAdapter
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

class IntroAdapter(
    val lifeCycleOwner: LifecycleOwner,
    val fragmentActivity: FragmentActivity,
    cellListener: HomeCardAdapter.CellListener,
    onCellClickListner: OnCellClickListner,
    onIntroProgramsListener: OnIntroProgramsListener,
    onIntroConnectListener: OnIntroConnectListener,
    onIntroBannerListener: OnIntroBannerListener,
    onIntroVideoListener: OnIntroVideoListener,
    interactionListener: PlanPurchaseAdapter.PackPurchaseInteractionListener
) : ListDelegationAdapter<List<Cell>>() {
    /**
     * The list is replaced in one go, and notifyDataSetChanged rebinds every row rather than
     * animating individual inserts or changes.
     */
    fun update(cells: List<Cell>) {
        setItems(cells)
        notifyDataSetChanged()
    }

    /**
     * The delegates manager numbers view types in registration order and checks delegates in that
     * order to find one that handles an item. If two delegates accept the same cell, the one
     * registered earlier wins, so reordering these lines can change which layout a cell gets.
     */
    init {
        delegatesManager.addDelegate(IntroHeaderDelegate(onIntroBannerListener, fragmentActivity))
        // lifeCycleOwner is used only by the video delegate; fragmentActivity goes only to the
        // header delegate.
        delegatesManager.addDelegate(IntroVideoDelegate(lifeCycleOwner, onIntroVideoListener))
        delegatesManager.addDelegate(IntroAboutMeDelegate(onCellClickListner))
        delegatesManager.addDelegate(IntroPacksDelegate(interactionListener))
        delegatesManager.addDelegate(IntroProgramsDelegate(onIntroProgramsListener))
        delegatesManager.addDelegate(IntroConnectDelegate(onIntroConnectListener))
        delegatesManager.addDelegate(IntroTitleDelegate(onCellClickListner))
        delegatesManager.addDelegate(IntroItemDelegate(onCellClickListner))
        delegatesManager.addDelegate(IntroTransformationsDelegate(onCellClickListner))
        delegatesManager.addDelegate(IntroTestimonialDelegate(onCellClickListner))
        // Taps on live session cells are forwarded to cellListener.onCellClick, reusing
        // HomeCardAdapter's listener instead of an intro-specific interface.
        delegatesManager.addDelegate(
            LiveSessionHomeDelegate { cellListener.onCellClick(it) }
        )
    }


    /**
     * Implemented by the host; it receives the header cell whose banner button was tapped.
     */
    interface OnIntroBannerListener {
        fun onBannerButtonClicked(item: IntroHeaderCell)
    }

    interface OnIntroConnectListener {
        fun onBookVideoCallClicked()
        fun onMessageClicked()
    }

    /**
     * Separate callbacks let the host tell apart exploring free workouts, picking a single program
     * and buying. Each receives the tapped cell: the section cell for explore and purchase, the
     * item cell for a program pick.
     */
    interface OnIntroProgramsListener {
        fun onExploreFreeWorkouts(item: IntroProgramsCell)
        fun onProgramSelected(item: IntroProgramsItemCell)
        fun onPurchaseNowClicked(
            item: IntroProgramsCell
        )
    }

    /**
     * Read-more and video taps arrive as separate calls, each carrying the same video cell.
     */
    interface OnIntroVideoListener {
        fun onReadMoreClicked(item: IntroVideoCell)
        fun onVideoClicked(item: IntroVideoCell)
    }
}
