/*
 * Runs when the Wi-Fi alarm fires. If PPSdkPrefs.a.o is true it calls PPDetectionManager's j;
 * otherwise it calls PPWifiDetector's d. NoClassDefFoundError and Exception are caught separately,
 * and both are logged and reported to PPErrorReporter.
 */
package jp.evvetro.android.tasks

import android.content.Context

import jp.evvetro.android.c.e_2 as PPDetectionManager
import jp.evvetro.android.e.a.b_2 as PPErrorConverter
import jp.evvetro.android.f.i_2 as PPErrorReporter
import jp.evvetro.android.j.a.i_2 as PPSdkPrefs
import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.wifi.b_2 as PPWifiDetector

class WifiDetectionTask(private val context: Context) : Runnable {

    override fun run() {
        try {
            // When o is true, the detector is never reached in this run.
            if (PPSdkPrefs.a.o(context)) {
                PPDetectionManager.a.a().j(context)
                return
            }

            PPWifiDetector.a.a().d(context)
        } catch (error: NoClassDefFoundError) {
            PPLogUtil.a.b("[PPScheduleReceiver][wifiDetectionAction] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][wifiDetectionAction] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        }
    }

}
