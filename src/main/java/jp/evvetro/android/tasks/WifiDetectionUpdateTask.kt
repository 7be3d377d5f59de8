/*
 * Runs after a time or locale change to refresh Wi-Fi detection. It returns silently when t is
 * false. It calls PPDetectionManager's j when j is false or o is true, and otherwise calls
 * PPWifiDetector's c. Errors are printed and reported but not logged through PPLogUtil.
 */
package jp.evvetro.android.tasks

import android.content.Context

import jp.evvetro.android.c.e_2 as PPDetectionManager
import jp.evvetro.android.e.a.b_2 as PPErrorConverter
import jp.evvetro.android.f.i_2 as PPErrorReporter
import jp.evvetro.android.j.a.i_2 as PPSdkPrefs
import jp.evvetro.android.wifi.b_2 as PPWifiDetector

class WifiDetectionUpdateTask(private val context: Context) : Runnable {

    override fun run() {
        try {
            if (!PPSdkPrefs.a.t(context)) {
                return
            }

            // These two checks both lead to PPDetectionManager's j and end the run the same way.
            if (!PPSdkPrefs.a.j(context)) {
                PPDetectionManager.a.a().j(context)
                return
            }

            if (PPSdkPrefs.a.o(context)) {
                PPDetectionManager.a.a().j(context)
                return
            }

            PPWifiDetector.a.a().c(context)
        } catch (error: NoClassDefFoundError) {
            // Missing detector classes are reported like any other error, as in WifiDetectionTask.
            error.printStackTrace()
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        } catch (error: Exception) {
            error.printStackTrace()
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        }

    }
}
