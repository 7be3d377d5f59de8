/*
 * Abstract receiver whose subclasses handle three geo-area callbacks, at, inside and left, each
 * given a Context and a PPGeoAreaResult.
 */
package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.tasks.PPSdkApiReceiver;

public abstract class PPGeoAreaListener extends PPSdkApiReceiver {
    public abstract void onGeoAreaAt(Context context, PPGeoAreaResult result);

    public abstract void onGeoAreaInside(Context context, PPGeoAreaResult result);

    public abstract void onGeoAreaLeft(Context context, PPGeoAreaResult result);
}
