/*
 * Context and Activity helpers for toasts, pixel sizes, resources, app settings, the keyboard and
 * Glide, most of them a single call into the framework or ContextCompat.
 */
package com.seltafen.fitness.support.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.seltafen.fitness.support.helper.KeyboardUtil

fun Context.showShortToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Context.showLongToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

/**
 * Scales by display density and truncates: at density 2.75, 10 dp is 27.5 px, returned as 27.
 */
fun Context.dipToPixels(dipValue: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, resources.displayMetrics).toInt()

fun Context.getColorFromRes(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun Context.getDrawableFromRes(@DrawableRes drawableRes: Int): Drawable? =
    ContextCompat.getDrawable(this, drawableRes)

fun Context.getDimenFromRes(@DimenRes dimenRes: Int): Float = resources.getDimension(dimenRes)

/**
 * The app string resource named name; "" when there is none.
 */
fun Context.getStringWithId(name: String): String {
    // Looks the string up by name at runtime; getIdentifier gives 0 for an unknown name.
    val id = resources.getIdentifier(name, "string", packageName)
    return if (id == 0) "" else getString(id)
}

/**
 * Opens this app's page in the system settings.
 */
fun Context.openAppSetting() {
    // NEW_TASK lets a non-activity context, such as the application, start the settings screen.
    startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

fun Activity.hideKeyboard() {
    KeyboardUtil.hideKeyboard(this)
}

/**
 * Glide must not start a load for a destroyed activity.
 */
fun Context.isValidForGlide(): Boolean = !(this is Activity && (isDestroyed || isFinishing))
