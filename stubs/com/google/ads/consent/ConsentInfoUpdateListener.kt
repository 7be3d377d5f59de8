// Stand-in for the ad Consent SDK (not served by any registry here): the answer to a consent
// information update.
package com.google.ads.consent

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String?)
}
