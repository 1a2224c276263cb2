package com.seltafen.fitness.support.utils

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager

object IntentUtil {

    fun getVideoIntents(
        packageManager: PackageManager,
        includeDocuments: Boolean = false
    ): List<Intent> {

        val intentList: ArrayList<Intent> = ArrayList()
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.type = "video/*"

        val resInfo = packageManager.queryIntentActivities(galleryIntent, 0)
        for (info in resInfo) {
            val intent = Intent(galleryIntent)
            intent.component = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
            intent.setPackage(info.activityInfo.packageName)
            intentList.add(intent)
        }

        // Removes at most the first DocumentsActivity match; the break is needed because removing
        // inside a for loop over the same ArrayList would throw ConcurrentModificationException on
        // the next step.
        if (!includeDocuments) {
            for (intent in intentList) {
                if (intent.component?.className == "com.android.documentsui.DocumentsActivity") {
                    intentList.remove(intent)
                    break
                }
            }
        }

        return intentList
    }

}
