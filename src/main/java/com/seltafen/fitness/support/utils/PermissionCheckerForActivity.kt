/*
 * Default-method helpers that an activity gets by implementing the interface, for checking and
 * requesting runtime permissions. Requests go through ActivityCompat, so the answer arrives in the
 * activity's onRequestPermissionsResult with the given request code.
 */
package com.seltafen.fitness.support.utils

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

interface PermissionCheckerForActivity {

    fun isPermissionGranted(activity: AppCompatActivity, permission: String) =
        ContextCompat.checkSelfPermission(
            activity,
            permission
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Stops at the first denied permission; an empty array returns true.
     */
    fun areAllPermissionsGranted(activity: AppCompatActivity, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (!isPermissionGranted(activity, permission)) {
                return false
            }
        }

        return true
    }

    fun requestPermission(activity: AppCompatActivity, permission: String, requestCode: Int) {
        val permissionsArray = arrayOf(permission)
        ActivityCompat.requestPermissions(
            activity,
            permissionsArray,
            requestCode
        )
    }

    /**
     * The block runs only when the permission is already granted. Otherwise it is dropped, and the
     * caller must act on the result callback itself.
     */
    fun checkPermissionAndExecute(
        activity: AppCompatActivity,
        permission: String,
        requestCode: Int,
        block: () -> (Unit) = {}
    ) {
        if (isPermissionGranted(activity, permission)) {
            block()
        } else {
            requestPermission(activity, permission, requestCode)
        }
    }

    /**
     * Asks only for the permissions not yet granted. If all are granted, no request is made and no
     * result callback follows.
     */
    fun requestPermission(
        activity: AppCompatActivity,
        permissionsArray: Array<String>,
        requestCode: Int
    ) {
        val notGranted by lazy { mutableListOf<String>() }
        permissionsArray.forEach {
            if (!isPermissionGranted(activity, it)) {
                notGranted.add(it)
            }
        }

        if (notGranted.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity,
                notGranted.toTypedArray(),
                requestCode
            )
        }
    }
}
