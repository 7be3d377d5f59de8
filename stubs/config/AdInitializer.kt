// Stand-in for the ad layer's initializer (the tree lacks it, and the Mobile Ads SDK is not served
// here). The banner and interstitial stand-ins need no set-up, so both calls have nothing to do.
package config

import android.app.Activity

object AdInitializer {
    fun initialize(activity: Activity) {}

    fun onPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}
