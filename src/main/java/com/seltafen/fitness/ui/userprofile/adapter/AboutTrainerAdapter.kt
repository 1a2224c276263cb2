/*
 * Builds a fixed list for the trainer's about page. Three adapter delegates render the rows, and
 * their callbacks are forwarded to one CellClickListener given at construction.
 */
package com.seltafen.fitness.ui.userprofile.adapter

import com.seltafen.fitness.modules.profile.view.delegate.UserProfileFooterDelegate
import com.seltafen.fitness.modules.profile.view.delegate.aboutTrainerDelegate.SocialItemDelegate
import com.seltafen.fitness.modules.profile.view.delegate.aboutTrainerDelegate.TrainerHeaderDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The trainer's header, social links and the terms and privacy footer.
 */
class AboutTrainerAdapter(items: List<Cell>, listener: CellClickListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        // Social rows report the tapped link. The footer reports a title and a link, and the link
        // is passed on as htmlString.
        delegatesManager.addDelegate(TrainerHeaderDelegate())
            .addDelegate(SocialItemDelegate { listener.onSocialItemClick(it) })
            .addDelegate(UserProfileFooterDelegate { title, link -> listener.onPolicyItemClick(title, link) })
        // Items are set without a notify call, which is enough before the adapter is attached to a
        // list.
        this.items = items
    }

    interface CellClickListener {
        fun onSocialItemClick(socialLink: String)
        fun onPolicyItemClick(title: String, htmlString: String)
    }
}
