/*
 * Opens the edit check-in fragment in the fl_content container for a delivered CheckInWrap,
 * passing along the canEdit flag that was fixed when the callback was created.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.R
import com.seltafen.fitness.ui.checkin.view.EditCheckInFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.repository.components.CheckInWrap

private class EditCheckInWrapCallback(private val activity: BaseActivity<*>, private val canEdit: Boolean) : (CheckInWrap) -> Unit {
    /**
     * Requires the activity to implement FragmentNavigation, since the cast throws otherwise.
     */
    override fun invoke(checkInWrap: CheckInWrap) {
        (activity as FragmentNavigation).startFragment(activity, R.id.fl_content, EditCheckInFragment.instance(checkInWrap, canEdit))
    }
}

fun viewCheckInOk(activity: BaseActivity<*>, canEdit: Boolean): (CheckInWrap) -> Unit = EditCheckInWrapCallback(activity, canEdit)

/**
 * Identical to viewCheckInOk, so the view and edit paths open the same fragment and differ only by
 * the canEdit value the caller supplies.
 */
fun editCheckInOk(activity: BaseActivity<*>, canEdit: Boolean): (CheckInWrap) -> Unit = EditCheckInWrapCallback(activity, canEdit)
