/*
 * Gates ad personalization behind the Google consent SDK for users in the EEA or of unknown
 * location. Unless the premium_option preference is set, requestConsent refreshes the consent
 * status and opens the consent form while the status is still UNKNOWN. showConsentForm builds that
 * form, loads it, shows it once loading finishes and reports a chosen option through
 * ConsentFormCallback. buildAdRequest reads the current status so that each ad request asks for
 * non-personalized ads until personalized consent is given.
 */
package app.selvatra

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.prefs.PrefsHelper
import app.util.Logger
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import java.net.URL

class ConsentManager {
    /**
     * Outside the EEA, or with PERSONALIZED status, the request carries no extras. With
     * NON_PERSONALIZED or UNKNOWN status it adds the npa=1 bundle for the AdMob adapter, which
     * asks for non-personalized ads.
     */
    fun buildAdRequest(context: Context): AdRequest {
        val builder = AdRequest.Builder()
        if (ConsentInformation.getInstance(context)
                .isRequestLocationInEeaOrUnknown
        ) {
            val consentStatus =
                ConsentInformation.getInstance(context).getConsentStatus()
            when (consentStatus) {
                ConsentStatus.NON_PERSONALIZED -> {
                    val bundle = Bundle()
                    bundle.putString("npa", "1")
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
                }
                ConsentStatus.UNKNOWN -> {
                    val bundle = Bundle()
                    bundle.putString("npa", "1")
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
                }
                else -> {}
            }
        }
        return builder.build()
    }

    fun requestConsent(activity: Activity) {
        val ctx = activity.applicationContext
        // Users with the premium option set skip the consent check entirely, so no form is ever
        // shown to them.
        val premiumOption = PrefsHelper.getBoolean(ctx, "premium_option")
        if (premiumOption) {
            return
        }
        val instance = ConsentInformation.getInstance(activity)
        val publisherIds = arrayOf("pub-0000000000000000")
        // The location and status are only known inside this listener, so the decision to show the
        // form has to be made here.
        instance.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                val eu = instance.isRequestLocationInEeaOrUnknown
                if (eu) {
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> Logger.debug("consent - personalized")
                        ConsentStatus.NON_PERSONALIZED -> Logger.debug("consent - non personalized")
                        // No callback is passed, so no caller is notified when this form closes.
                        ConsentStatus.UNKNOWN -> showConsentForm(activity, null)
                        else -> {}
                    }
                }
            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                // A failed update is only logged, so no form appears on this run.
                Logger.debug("Failed consentInfoUpdate $errorDescription")
            }
        })
    }

    fun showConsentForm(activity: Activity, callback: ConsentFormCallback?) {
        val instance = ConsentInformation.getInstance(activity)
        // Checked again here because showConsentForm is public and can be called without going
        // through requestConsent.
        if (!instance.isRequestLocationInEeaOrUnknown) {
            return
        }
        val url = URL("https://privacy.example/homepage/privacypolicy_en.html")
        // Declared before the listener so onConsentFormLoaded can reach it; it is assigned before
        // load(), so show() sees the built form.
        var form: ConsentForm? = null
        val listener: ConsentFormListener = object : ConsentFormListener() {
            override fun onConsentFormLoaded() {
                super.onConsentFormLoaded()
                // The form is shown only once loading reports success, not as soon as load()
                // returns.
                form?.show()
            }

            private fun handleFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                super.onConsentFormClosed(consentStatus, userPrefersAdFree)
                when (consentStatus) {
                    // callback.onFinished runs only when the user picks one of the two ad options.
                    ConsentStatus.PERSONALIZED -> if (callback != null) {
                        callback.onFinished()
                    }
                    ConsentStatus.NON_PERSONALIZED -> if (callback != null) {
                        callback.onFinished()
                    }
                    // Closing the form without a choice leaves UNKNOWN; the form is asked for
                    // again on a later start.
                    ConsentStatus.UNKNOWN -> Logger.debug("consent - unknown")
                    else -> {}
                }
            }

            override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                handleFormClosed(consentStatus, userPrefersAdFree)
            }

            override fun onConsentFormError(errorDescription: String?) {
                super.onConsentFormError(errorDescription)
                // A form that fails to load, e.g. offline, is only logged; the status stays as it
                // was.
                Logger.debug("onConsentFormError $errorDescription")
            }
        }
        // Both the personalized and non-personalized choices are offered. The form is loaded right
        // away and shown by onConsentFormLoaded.
        form = ConsentForm.Builder(activity, url)
            .withListener(listener)
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()
        form?.load()
    }

    /**
     * Lets a caller of showConsentForm continue once the user has chosen personalized or
     * non-personalized ads.
     */
    interface ConsentFormCallback {
        fun onFinished()
    }
}
