// Stand-in for the app's interstitial ad loader (the tree lacks it, and the Mobile Ads SDK is not
// served here). There is no ad server: nothing loads, and show reports the ad closed at once.
package ads

import android.app.Activity
import android.content.Context

class AdLoader private constructor() {
    abstract class AdListener {
        open fun onAdClosed() {}
    }

    /** The ad unit requested for each placement. */
    val requested = HashMap<String, String>()

    fun loadAd(context: Context, placement: String, adUnitId: String) {
        requested[placement] = adUnitId
    }

    /** frequency: the real loader shows an ad only every so many calls; with no ad it does not matter. */
    fun show(activity: Activity, listener: AdListener, frequency: Int) {
        listener.onAdClosed()
    }

    companion object {
        private val instance = AdLoader()

        @JvmStatic
        fun getInstance(): AdLoader = instance
    }
}
