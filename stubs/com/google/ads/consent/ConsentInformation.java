// Stand-in for the ad Consent SDK (not served by any registry here). There is no consent server:
// whether the user is in the EEA (or unknown) and the current status are this object's own state,
// outside the EEA and UNKNOWN at first; the consent form stand-in sets the status.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();

    private boolean requestLocationInEeaOrUnknown = false;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return requestLocationInEeaOrUnknown;
    }

    public void setRequestLocationInEeaOrUnknown(boolean inEeaOrUnknown) {
        requestLocationInEeaOrUnknown = inEeaOrUnknown;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    /**
     * Memory only here; the SDK saves it to shared preferences.
     */
    public void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }

    /** Answers at once with the current state. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(consentStatus);
    }
}
