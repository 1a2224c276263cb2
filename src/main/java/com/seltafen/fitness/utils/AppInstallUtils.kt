package com.seltafen.fitness.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * True when the package is installed and visible to this app.
 */
fun isAppInstalled(context: Context, packageName: String): Boolean = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
