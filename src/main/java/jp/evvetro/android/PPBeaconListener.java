/*
 * Abstract receiver, built on PPSdkApiReceiver, whose subclasses implement six callbacks: arrival,
 * departure and sighting, each once for a single beacon visit and once for a beacon tag visit.
 */
package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.tasks.PPSdkApiReceiver;

public abstract class PPBeaconListener extends PPSdkApiReceiver {
    public abstract void onBeaconArrive(Context context, PPiBeaconVisit visit);

    public abstract void onBeaconDepart(Context context, PPiBeaconVisit visit);

    public abstract void onBeaconSighting(Context context, PPiBeaconVisit visit);

    public abstract void onBeaconTagArrive(Context context, PPiBeaconTagVisit tagVisit);

    public abstract void onBeaconTagDepart(Context context, PPiBeaconTagVisit tagVisit);

    public abstract void onBeaconTagSighting(Context context, PPiBeaconTagVisit tagVisit);
}
