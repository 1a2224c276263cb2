package com.seltafen.fitness.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.livesession.LiveSessionActivity
import com.seltafen.fitness.ui.onboarding.OnBoardingActivity
import com.seltafen.fitness.ui.planpurchase.CompletePurchaseWebViewActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.userprofile.WebviewActivity
import com.seltafen.fitness.ui.workout.socialshare.SocialShareActivity
import com.seltafen.fitness.ui.workout.socialshare.SocialShareInfo

/**
 * restore_purchase is added when restore is true, and no_restore_purchase only when restore is
 * false and noRestore is true. So passing both as true sends just restore_purchase, and both false
 * sends neither.
 */
fun Activity.startHomeActivity(restore: Boolean, noRestore: Boolean) {
    val intent = Intent(this, HomeActivity::class.java)
    if (restore) intent.putExtra("restore_purchase", true)

    if (!restore && noRestore) intent.putExtra("no_restore_purchase", true)

    startActivity(intent)
}

fun Activity.startCompletePurchaseActivityForResult(webViewUrl: String) {
    val intent = Intent(this, CompletePurchaseWebViewActivity::class.java)
    intent.putExtra("web_url", webViewUrl)
    // The caller's onActivityResult must match request code 4 to receive this screen's result.
    startActivityForResult(intent, 4)
}

fun Activity.startSocialShareActivity(socialShareInfo: SocialShareInfo) {
    val intent = Intent(this, SocialShareActivity::class.java)
    val bundle = Bundle()
    bundle.putParcelable("share_info", socialShareInfo)
    intent.putExtras(bundle)
    startActivity(intent)
}

fun Activity.startPlanPurchaseActivity(
    planId: String? = null,
    planIdList: ArrayList<String>? = null
) {
    val intent = Intent(this, PlanPurchaseActivity::class.java)
    if (planId != null) {
        // A non-null planId also marks the launch as viaDeeplink. planIdList is attached
        // independently, so both, either or neither may be sent.
        intent.putExtra("viaDeeplink", true)
        intent.putExtra("planId", planId)
    }

    if (planIdList != null) {
        intent.putStringArrayListExtra("planIdList", planIdList)
    }
    startActivity(intent)
}

fun Activity.startBrowserInternalWithUrl(url: String) {
    val appendUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) {
        "http://$url";
    } else {
        url;
    };
    val builder = CustomTabsIntent.Builder();
    val customTabsIntent = builder.setShowTitle(true).setShareState(CustomTabsIntent.SHARE_STATE_OFF).build();
    customTabsIntent.launchUrl(this, Uri.parse(appendUrl));
}

fun Activity.startBrowserWithUrl(url: String) {
    val appendUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) {
        "http://$url";
    } else {
        url;
    };

    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appendUrl)));
}

fun Activity.startWebViewActivity(url: String, title: String) {
    val intent = Intent(this, WebviewActivity::class.java)
    intent.putExtra("web_url", url)
    intent.putExtra("title", title)
    startActivity(intent)
}

fun Activity.openDocumentChooser(documentPath: String, mimeType: String = "application/pdf") {
    val intent = Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.parse(documentPath), mimeType);

    if (intent.resolveActivity(packageManager) != null) {
        startActivity(
            Intent.createChooser(
                intent,
                getString(R.string.txt_open_doc_with)
            )
        );
    } else {
        startBrowserWithUrl(documentPath);
    }
}

fun Activity.startOnBoardingActivity() {
    startActivity(Intent(this, OnBoardingActivity::class.java))
}

fun Activity.startLiveSessionActivity(
    bookingId: String? = null,
    canJoinSessionDirectly: Boolean = false
) {
    val intent = Intent(this, LiveSessionActivity::class.java).apply {
        bookingId?.let {
            putExtra("booking_available", true)
            putExtra("booking_id", it)
            putExtra("can_join", canJoinSessionDirectly)
        }
    }.also {
        // booking_available is set on every launch: true together with booking_id and can_join,
        // false otherwise, so can_join is only sent when a booking id exists.
        if (bookingId == null) {
            it.putExtra("booking_available", false)
        }
    }

    startActivity(intent)
}

fun Activity.openDeviceNotificationSettings() {
    // From API 26 it opens this app's own notification settings by package name; older versions
    // get the general settings screen.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
            putExtra("android.provider.extra.APP_PACKAGE", packageName)
        }
    } else
        Intent("android.settings.SETTINGS");
    startActivity(intent)
}

fun Activity.openAppPageInPlayStore() {
    val appPackageName = "com.example.trainerapp"
    try {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$appPackageName")
            ).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
            }
        )
    } catch (anfe: ActivityNotFoundException) {
        // If no app handles the market: link, the same details page opens in a Custom Tab instead.
        startBrowserInternalWithUrl("http://play.google.com/store/apps/details?id=$appPackageName")
    }

}
