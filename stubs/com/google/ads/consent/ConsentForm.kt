// Stand-in for the ad Consent SDK's consent form (not served by any registry here). Instead of the
// hosted form it shows a plain dialog with the options the app asked for; the choice becomes the
// consent status. Like the hosted form, it fails to load without a network, and it can be closed
// without a choice.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import java.net.URL

class ConsentForm private constructor(
    private val context: Context,
    private val listener: ConsentFormListener?,
    private val personalized: Boolean,
    private val nonPersonalized: Boolean,
) {
    fun load() {
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        if (network?.isConnected == true) listener?.onConsentFormLoaded() else listener?.onConsentFormError("no network")
    }

    fun show() {
        val builder = AlertDialog.Builder(context)
            .setTitle("Ads")
            .setMessage("Can we use your data to show you ads that fit you better?")
            .setOnCancelListener { listener?.onConsentFormClosed(ConsentInformation.getInstance(context).consentStatus, false) }
        if (personalized) builder.setPositiveButton("Personalized ads") { _, _ -> close(ConsentStatus.PERSONALIZED) }
        if (nonPersonalized) builder.setNegativeButton("Non-personalized ads") { _, _ -> close(ConsentStatus.NON_PERSONALIZED) }
        builder.show()
    }

    private fun close(status: ConsentStatus) {
        ConsentInformation.getInstance(context).consentStatus = status
        listener?.onConsentFormClosed(status, false)
    }

    /**
     * privacyUrl is unused here; the SDK's hosted form links to it.
     */
    class Builder(private val context: Context, private val privacyUrl: URL) {
        private var listener: ConsentFormListener? = null
        private var personalized = false
        private var nonPersonalized = false

        fun withListener(listener: ConsentFormListener): Builder = apply { this.listener = listener }

        fun withPersonalizedAdsOption(): Builder = apply { personalized = true }

        fun withNonPersonalizedAdsOption(): Builder = apply { nonPersonalized = true }

        fun build(): ConsentForm = ConsentForm(context, listener, personalized, nonPersonalized)
    }
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {}
    open fun onConsentFormError(errorDescription: String?) {}
}
