/*
 * Logs the comma-separated extra keys of any received broadcast through dump and takes no other
 * action.
 */
package com.seltafen.fitness.ui.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.seltafen.fitness.support.utils.dump

class AppAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {

        // A null intent or missing extras leaves keys null, so the logged text ends in null.
        val keys = intent?.extras?.keySet()?.joinToString {
            it
        }

        dump("AppAlarmReceiver onReceive: $keys")
    }
}
