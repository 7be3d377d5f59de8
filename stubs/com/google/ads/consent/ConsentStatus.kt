// Stand-in for the ad Consent SDK (not served by any registry here): the consent states.
package com.google.ads.consent

enum class ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED,
}
