/*
 * Abstract receiver whose subclasses get error details as a Bundle through onErrorCause.
 */
package jp.evvetro.android;

import android.content.Context;
import android.os.Bundle;

import jp.evvetro.android.tasks.PPSdkApiReceiver;

public abstract class PPErrorCauseListener extends PPSdkApiReceiver {
    public abstract void onErrorCause(Context context, Bundle bundle);
}
