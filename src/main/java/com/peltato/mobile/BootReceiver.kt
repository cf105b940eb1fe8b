/*
 * Relaunches MainActivity once the device finishes booting, reacting to the standard boot
 * broadcast or the quick-boot power-on action and ignoring any other broadcast.
 */
package com.peltato.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "PeltaTo_BootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == "android.intent.action.QUICKBOOT_POWERON"
        ) {
            Log.d(TAG, "Boot completed — starting Call Gateway")
            // Launch the main activity from outside an activity context
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                // Without NEW_TASK, startActivity from a receiver's non-activity context throws
                // instead of opening the screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(launchIntent)
        }
    }
}
