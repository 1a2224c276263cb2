/*
 * Reacts to a yes/no result: true opens a new check-in detail fragment in the fl_content
 * container, and false shows the check-in link error as a long toast.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.checkin.view.CheckInDetailFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity

private class CheckInBooleanCallback(private val activity: BaseActivity<*>) : (Boolean) -> Unit {
    override fun invoke(isExist: Boolean) {
        if (isExist) {
            // The activity must also implement FragmentNavigation, because the unchecked cast on
            // the next line throws ClassCastException otherwise.
            val fragment = CheckInDetailFragment.newInstance()
            (activity as FragmentNavigation).startFragment(activity, R.id.fl_content, fragment)
        } else {
            activity.showLongToast(activity.getString(R.string.checkinLinkError))
        }
    }
}

fun addCheckInOk(activity: BaseActivity<*>): (Boolean) -> Unit = CheckInBooleanCallback(activity)
