/*
 * Sets up the app process at launch: logging, startup and remote-config helpers, and then a
 * purchase connection whose result decides the ad setup. If the connection fails, ads are set up
 * straight from the stored premium flag. If it succeeds, the premium check result is saved first
 * and the same setup runs afterwards, so ads start only when the saved flag is false.
 */
package com.dalvirio.surya.android.heartphotomaker

import android.app.Application
import ads.AdLoader
import ads.AdManager
import app.config.AppConstants
import app.prefs.PrefsHelper
import app.selvatra.RemoteConfigHelper
import app.util.Logger
import app.util.PurchaseManager
import com.google.android.gms.ads.MobileAds
import startup.StartupInitializer

class MyApplication : Application() {
    private fun initMobileAds() {
        val prefs = PrefsHelper

        if (!prefs.getBoolean(this, "premium_option")) {
            AdManager.setAdUnit(AppConstants.adPlacement, "YOUR_AD_UNIT_ID")

            // The startup ad is requested only inside the initialize callback, and the status it
            // receives is never inspected.
            MobileAds.initialize(this) { status ->
                AdLoader.getInstance()
                    .loadAd(this, AppConstants.adPlacement, "YOUR_STARTUP_AD_UNIT_ID")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.configure("SelvaTraMaker", AppConstants.isDebug)

        // AsyncTask の静的初期化をメインスレッドで実行
        try {
            Class.forName("android.os.AsyncTask")
        } catch (ignored: Throwable) {
        }

        StartupInitializer.initialize(this)

        RemoteConfigHelper.initialize()
        RemoteConfigHelper.fetchConfig()

        PurchaseManager.connect(this, object : PurchaseManager.SetupCallback {
            override fun onSetupFinished(success: Boolean) {
                if (success) {
                    PurchaseManager.checkPurchaseState("premium_option",
                        MyApplication.PremiumStatusListener(this@MyApplication))
                } else {
                    initMobileAds()
                }
            }
        })
    }

    private class PremiumStatusListener(
        private val application: MyApplication
    ) : PurchaseManager.PurchaseStateCallback {
        override fun onResult(isPremium: Boolean) {
            // Saving before initMobileAds matters, because initMobileAds decides from this stored
            // value and not from isPremium.
            PrefsHelper.putBoolean(application.applicationContext, "premium_option", isPremium)

            application.initMobileAds()
        }
    }
}
