/*
 * Runnable queued by PPScheduleReceiver that picks one of three outcomes from PPSdkPrefs flags
 * read in a fixed order. If d is false, the run ends. If m is true, or a is false, the run calls
 * PPBeaconManager.a.a().b(context). Only when d is true, m is false and a is true does it reach
 * PPBeaconDetector.a.d. NoClassDefFoundError needs its own catch because it is an Error, not an
 * Exception. Both kinds are logged and sent to PPErrorReporter with the same arguments.
 */
package jp.evvetro.android.tasks

import android.content.Context

import jp.evvetro.android.c.a_2 as PPBeaconManager
import jp.evvetro.android.e.a.b_2 as PPErrorConverter
import jp.evvetro.android.f.i_2 as PPErrorReporter
import jp.evvetro.android.j.a.i_2 as PPSdkPrefs
import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.tasks.e_2 as PPBeaconDetector

class BeaconDetectIntervalTask(private val context: Context) : Runnable {

    override fun run() {
        try {
            if (!PPSdkPrefs.a.d(context)) {
                PPLogUtil.a.b("[startBeaconDetectIntervalRun] ビーコン検知停止中のため処理終了.")
                return
            }

            if (PPSdkPrefs.a.m(context)) {
                PPBeaconManager.a.a().b(context)
                return
            }

            if (PPSdkPrefs.a.a(context)) {
                PPLogUtil.a.b("[startBeaconDetectIntervalRun] ビーコン検知インターバルBroadcast検知")
                PPBeaconDetector.a.d(context)
                return
            }

            PPBeaconManager.a.a().b(context)
        } catch (error: NoClassDefFoundError) {
            PPLogUtil.a.b("[PPScheduleReceiver][startBeaconDetectIntervalRun] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][startBeaconDetectIntervalRun] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        }
    }

}
