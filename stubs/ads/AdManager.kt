// Stand-in for the app's banner ad layer (the tree lacks it, and the Mobile Ads SDK is not served
// here). A banner request is built with the user's consent, but there is no ad server, so the
// container stays empty.
package ads

import android.app.Activity
import android.widget.FrameLayout
import app.selvatra.ConsentManager

class AdManager {
    private var container: FrameLayout? = null

    /** Puts a banner into the container; loadAd, attachBanner and loadBanner are the same call. */
    fun loadAd(activity: Activity, container: FrameLayout) {
        this.container = container
        ConsentManager().buildAdRequest(activity)
    }

    fun attachBanner(activity: Activity, container: FrameLayout) = loadAd(activity, container)

    fun loadBanner(activity: Activity, container: FrameLayout) = loadAd(activity, container)

    fun pause() {}

    fun destroy() {
        container?.removeAllViews()
        container = null
    }

    companion object {
        /** Ad unit ids by placement, as MyApplication sets them up. */
        val adUnits = HashMap<String, String>()

        fun setAdUnit(placement: String, adUnitId: String) {
            adUnits[placement] = adUnitId
        }
    }
}
