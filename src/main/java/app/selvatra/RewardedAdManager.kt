/*
 * Keeps one rewarded ad loaded and shows it on demand, telling a delegate when the user earns the
 * reward. Loading starts in the constructor and restarts after every failed load and every
 * dismissal. Showing the ad clears the held reference, so isLoaded reports false until the next
 * load completes.
 */
package app.selvatra

import android.app.Activity
import app.config.AppConstants
import app.util.Logger
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal class RewardedAdManager(
    activity: Activity,
    private val delegate: RewardedAdDelegate,
) {

    /**
     * Null while loading, after a failed load, and from the moment an ad is shown until a new one
     * loads.
     */
    private var rewardedAd: RewardedAd? = null

    init {
        loadAd(activity)
    }

    fun isLoaded(): Boolean {
        return rewardedAd != null
    }

    fun loadAd(activity: Activity) {
        // Debug builds request a separate ad unit.
        val adUnitId = when (AppConstants.isDebug) {
            true -> "ca-app-pub-3940256099942544/5224354917"
            else -> "ca-app-pub-0000000000000000/0000000000"
        }

        val appContext = activity.applicationContext
        val adRequest = ConsentManager().buildAdRequest(appContext)

        RewardedAd.load(appContext, adUnitId, adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)

                    rewardedAd = null
                    // Retries immediately with the same activity, with no delay or attempt limit.
                    loadAd(activity)
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    super.onAdLoaded(ad)

                    rewardedAd = ad
                    rewardedAd?.let { loadedAd ->
                        loadedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Logger.debug("Ad was dismissed.")
                                // Reloading after dismissal makes a fresh ad available for the
                                // next showAd call.
                                loadAd(activity)
                            }

                            override fun onAdShowedFullScreenContent() {
                                Logger.debug("Ad showed fullscreen content.")
                                rewardedAd = null
                            }
                        }

                    }
                }

            })
    }

    /**
     * With no ad loaded nothing is shown and the delegate is not called; the delegate is called
     * only on a reward, and always with true.
     */
    fun showAd(activity: Activity) {
        if (isLoaded()) {
            rewardedAd?.let { loadedAd ->
                loadedAd.show(activity) { _ ->
                    Logger.debug("User earned the reward.")
                    delegate.onRewardResult(true)
                }
            }
        }
        else {
            Logger.debug("The rewarded ad wasn't ready yet.")
        }
    }

    internal interface RewardedAdDelegate {
        fun onRewardResult(rewarded: Boolean)
    }
}
