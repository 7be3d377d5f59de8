/*
 * Prepares beacon detection. It stops when PPSdkPrefs.a.d is false. It calls PPBeaconManager's b
 * when m is true or PPDetectCountManager's b returns true, and otherwise calls PPBeaconManager's
 * c. Exceptions are only logged.
 */
package jp.evvetro.android.tasks

import android.content.Context

import jp.evvetro.android.c.a_2 as PPBeaconManager
import jp.evvetro.android.j.a.i_2 as PPSdkPrefs
import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.tasks.b_2 as PPDetectCountManager

class SetUpBeaconDetectionTask(private val context: Context) : Runnable {

    override fun run() {
        try {
            if (!PPSdkPrefs.a.d(context)) {
                PPLogUtil.a.b("[setUpBeaconDetection] ビーコン検知停止中のため処理終了.")
                return
            }

            // m is checked first, so PPDetectCountManager is not consulted when m is true.
            if (PPSdkPrefs.a.m(context) || PPDetectCountManager.a.a(context).b()) {
                PPBeaconManager.a.a().b(context)
                return
            }

            // ビーコン検知の待ち受け処理.
            PPBeaconManager.a.a().c(context)
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][setUpBeaconDetection] : " + error.message, error)
        }
    }

}
