/*
 * Calls PPGeoAreaDetector.a.a(context).c() with no try/catch, so any exception propagates to
 * whichever executor runs this task.
 */
package jp.evvetro.android.tasks

import android.content.Context

import jp.evvetro.android.geoarea.d_2 as PPGeoAreaDetector

class GeoAreaUpdateTask(private val context: Context) : Runnable {

    override fun run() {
        PPGeoAreaDetector.a.a(context).c()
    }

}
