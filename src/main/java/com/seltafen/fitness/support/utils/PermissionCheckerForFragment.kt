/*
 * Runs an action only when a fragment holds the needed Android runtime permissions. Each
 * checkPermissionAndExecute overload runs the block at once if the permission, or every permission
 * in the list, is already granted. Otherwise it asks the fragment to request them with the given
 * code. The block is not run after a request; the answer comes back through the fragment's own
 * permission callback with that code.
 */
package com.seltafen.fitness.support.utils

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

interface PermissionCheckerForFragment {
    fun checkPermissionAndExecute(
        fragment: Fragment,
        permission: String,
        requestCode: Int,
        block: () -> Unit
    ) {
        if (isPermissionGranted(fragment, permission)) {
            block()
        } else {
            requestPermission(fragment, permission, requestCode)
        }
    }

    fun checkPermissionAndExecute(
        fragment: Fragment,
        permission: List<String>,
        requestCode: Int,
        block: () -> Unit
    ) {
        // The list is turned into an array so areAllPermissionsGranted can check each entry; an
        // empty list counts as granted, so the block runs.
        if (areAllPermissionsGranted(fragment, permission.toTypedArray())) {
            block()
        } else {
            requestPermission(fragment, permission, requestCode)
        }
    }

    fun isPermissionGranted(
        fragment: Fragment,
        permission: String,
    ): Boolean {
        return ContextCompat.checkSelfPermission(
            fragment.requireContext(),
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun areAllPermissionsGranted(
        fragment: Fragment,
        permissions: Array<String>,
    ): Boolean {
        return permissions.all {
            isPermissionGranted(fragment, it)
        }
    }

    fun requestPermission(
        fragment: Fragment,
        permission: String,
        requestCode: Int
    ) {
        fragment.requestPermissions(
            arrayOf(permission),
            requestCode
        )
    }

    fun requestPermission(
        fragment: Fragment,
        permission: List<String>,
        requestCode: Int
    ) {
        fragment.requestPermissions(
            permission.toTypedArray(),
            requestCode
        )
    }
}
