package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.R
import com.seltafen.fitness.ui.checkin.view.EditCheckInFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.repository.components.CheckInWrap

/**
 * Same as EditCheckInWrapCallback; a non-FragmentNavigation activity makes the cast throw.
 */
private class EditCheckInWrapCallback2(private val activity: BaseActivity<*>, private val canEdit: Boolean) : (CheckInWrap) -> Unit {
    override fun invoke(checkInWrap: CheckInWrap) {
        (activity as FragmentNavigation).startFragment(activity, R.id.fl_content, EditCheckInFragment.instance(checkInWrap, canEdit))
    }
}

fun editCheckInOk(activity: BaseActivity<*>, canEdit: Boolean): (CheckInWrap) -> Unit = EditCheckInWrapCallback2(activity, canEdit)
