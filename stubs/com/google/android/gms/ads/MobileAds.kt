// Stand-in for the Mobile Ads SDK (not served by any registry here): only the calls the app makes.
// There is no ad server, so initialization completes at once and no ad ever fills.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Reports at once, unlike the SDK, which calls back later.
        listener.onInitializationComplete(InitializationStatus())
    }
}

/** What initialization reports; with no ad networks there is nothing to describe. */
class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
