/*
 * Forwards each received broadcast intent to the shared PP3CSDKController, after first obtaining
 * the shared PPSDKManager with the same context.
 */
package jp.co.evvetro.ppsdk.core

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.co.evvetro.ppsdk.core.ids.PP3CSDKController

internal class PPSDKEventReceiver : BroadcastReceiver() {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent ends handling with nothing done.
        context ?: return
        intent ?: return

        try {
            // The result is unused; this call is ordered before the controller so the manager is
            // obtained first.
            PPSDKManager.sharedManager(context) // init
            PP3CSDKController.sharedPP3CController(context).onIntentReceive(intent)
        } catch (e: Exception) {
        }
    }
}
