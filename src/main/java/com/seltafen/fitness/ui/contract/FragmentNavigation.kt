/*
 * Builds and commits fragment transactions, either on an activity's support fragment manager or on
 * a fragment's child manager, as default methods that any implementing class inherits. Each helper
 * begins a transaction, may set custom animations or a shared element, then adds, replaces,
 * detaches or removes fragments before calling commit(), which runs later rather than at once.
 * Most helpers tag fragments with fragmentTag(), and the lookups by tag depend on that to find an
 * existing instance. No state is kept between calls; everything goes through the manager that is
 * passed in.
 */
package com.seltafen.fitness.ui.contract

import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseBottomSheetDialogFragment
import com.seltafen.fitness.ui.core.BaseDialogFragment
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.core.PlainFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

interface FragmentNavigation {

    fun startFragment(
        activity: BaseActivity<*>,
        contentId: Int,
        newFragment: PlainFragment,
        addToBackStack: Boolean = true,
        withAnimation: Boolean = true,
        isAddFragment: Boolean = false,
        enterAnimation: Int = android.R.animator.fade_in,
        exitAnimation: Int = android.R.animator.fade_out,
        popEnter: Int = 0,
        popExit: Int = 0,
        sharedElement: Pair<View, String>? = null
    ) {
        val mFragmentManager = activity.supportFragmentManager
        val mFragmentTransaction = mFragmentManager.beginTransaction()
        // setCustomAnimations only affects operations recorded after it, so it must come before
        // add or replace; popEnter and popExit default to 0, which means no animation when
        // popping.
        if (withAnimation) {
            mFragmentTransaction.setCustomAnimations(
                enterAnimation,
                exitAnimation,
                popEnter,
                popExit
            )
        }

        if (sharedElement != null) {
            mFragmentTransaction.addSharedElement(sharedElement.first, sharedElement.second)
        }

        // add places the new fragment over whatever is already in the container, while replace
        // first removes the fragments held in that container.
        if (isAddFragment)
            mFragmentTransaction.add(contentId, newFragment, newFragment.fragmentTag())
        else
            mFragmentTransaction.replace(contentId, newFragment, newFragment.fragmentTag())

        // The entry has no name, so a Back press simply reverses this whole transaction.
        if (addToBackStack) mFragmentTransaction.addToBackStack(null)

        mFragmentTransaction.commit()
    }

    fun isFragmentVisible(activity: BaseActivity<*>, tag: String): Boolean {
        // This is false both when no fragment has the tag and when one is found but is not
        // visible, for example because it is hidden or not added.
        return activity.supportFragmentManager.findFragmentByTag(tag)?.isVisible
            ?: false
    }

    fun startWithClearBackStack(
        activity: BaseActivity<*>,
        contentId: Int,
        newFragment: BaseFragment<*>,
    ) {
        // If a fragment with the same tag is already managed, it is given the new fragment's
        // arguments before the replace.
        val fragment = activity.supportFragmentManager.findFragmentByTag(newFragment.fragmentTag())
        fragment?.let {
            it.arguments = newFragment.arguments
        }
        val mFragmentManager = activity.supportFragmentManager
        val mFragmentTransaction = mFragmentManager.beginTransaction()

        // There is no addToBackStack here, so Back does not return to the previous content.
        mFragmentTransaction.replace(contentId, newFragment, newFragment.fragmentTag())

        mFragmentTransaction.commit()
    }

    fun startChildFragmentNavigation(
        fragment: Fragment,
        contentId: Int,
        newFragment: BaseFragment<*>,
    ) {
        val existingFragment =
            fragment.childFragmentManager.findFragmentByTag(newFragment.fragmentTag())
        // If there is an existing child with the same tag, it receives the new arguments and is
        // later re-attached instead of being recreated.
        existingFragment?.arguments = newFragment.arguments

        val mFragmentManager = fragment.childFragmentManager
        val mFragmentTransaction = mFragmentManager.beginTransaction()
        mFragmentTransaction.setCustomAnimations(
            android.R.animator.fade_in,
            android.R.animator.fade_out
        )
        // Detach every child, then re-attach the existing one or add the new one
        for (f in fragment.childFragmentManager.fragments) {
            mFragmentTransaction.detach(f)
        }
        // Re-attaching keeps the existing instance, and newFragment is then never added; replace
        // runs only when no tagged child exists yet.
        if (existingFragment != null) {
            mFragmentTransaction.attach(existingFragment)
        } else {
            mFragmentTransaction.replace(contentId, newFragment, newFragment.fragmentTag())
        }
        mFragmentTransaction.commit()
    }

    fun startChildFragmentNavigationWithBackStack(
        fragment: BottomSheetDialogFragment,
        contentId: Int,
        newFragment: BaseFragment<*>,
    ) {
        val mFragmentManager = fragment.childFragmentManager
        val mFragmentTransaction = mFragmentManager.beginTransaction()
        mFragmentTransaction.replace(contentId, newFragment, newFragment.fragmentTag())
        // The back stack entry is named after the tag, so it can be popped by name inside the
        // sheet's child manager.
        mFragmentTransaction.addToBackStack(newFragment.fragmentTag())
        mFragmentTransaction.commit()
    }

    fun popCurrentFragment(activity: BaseActivity<*>) {
        // This runs pending transactions and pops synchronously; it returns false and does nothing
        // when the back stack is empty.
        activity.supportFragmentManager.popBackStackImmediate()
    }

    fun resetFragmentNavigation(activity: BaseActivity<*>) {
        val mFragmentTransaction: FragmentTransaction =
            activity.supportFragmentManager.beginTransaction()
        // This covers every fragment the manager holds, including dialogs shown through it; back
        // stack entries are not cleared.
        for (fragment in activity.supportFragmentManager.fragments) {
            mFragmentTransaction.detach(fragment)
            mFragmentTransaction.remove(fragment)
        }
        mFragmentTransaction.commit()
    }

    fun showDialog(activity: BaseActivity<*>, newFragment: BaseDialogFragment<*>) {
        // show() commits its own transaction, which adds the dialog under its tag.
        newFragment.show(activity.supportFragmentManager, newFragment.fragmentTag())
    }

    fun showBottomSheetDialog(
        activity: BaseActivity<*>,
        newFragment: BaseBottomSheetDialogFragment<*>
    ) {
        newFragment.show(activity.supportFragmentManager, newFragment.fragmentTag())
    }

    fun addFragments(
        activity: BaseActivity<*>,
        newFragment: BaseFragment<*>,
        contentId: Int,
        addToBackStack: Boolean = false,
        addFragment: Boolean = false,
        replaceFragment: Boolean = false,
        animation: Boolean = false,
        image: View? = null,
        sharedElement: Boolean = false
    ) {
        val mFragmentManager = activity.supportFragmentManager
        val mFragmentTransaction = mFragmentManager.beginTransaction()


        if (animation) {
            mFragmentTransaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
        }

        if (replaceFragment) {
            mFragmentTransaction.replace(contentId, newFragment)
        }
        if (addFragment) mFragmentTransaction.add(contentId, newFragment)

        if (addToBackStack) mFragmentTransaction.addToBackStack(null)

        // The shared element is added only when the view has a transition name; a null name skips
        // it without any error.
        if (sharedElement && image != null) {
            ViewCompat.getTransitionName(image)?.let {
                mFragmentTransaction.addSharedElement(
                    image,
                    it
                )
            }
        }

        mFragmentTransaction.commit()
    }
}
