/*
 * Runnable that first writes false through PPBeaconPrefs.a.a, then checks PPSdkPrefs d and m
 * before calling PPBeaconDetector.a.e. When d is false nothing more runs. When m is true,
 * PPBeaconManager.a.a().b(context) runs in place of the detector. Errors and exceptions are both
 * logged and reported through PPErrorReporter.
 */
package jp.evvetro.android.tasks

import android.content.Context

import jp.evvetro.android.c.a_2 as PPBeaconManager
import jp.evvetro.android.e.a.b_2 as PPErrorConverter
import jp.evvetro.android.f.i_2 as PPErrorReporter
import jp.evvetro.android.j.a.a_2 as PPBeaconPrefs
import jp.evvetro.android.j.a.i_2 as PPSdkPrefs
import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.tasks.e_2 as PPBeaconDetector

class DepartBeaconTask(private val context: Context) : Runnable {

    override fun run() {
        try {
            // This runs before every check, so the false value is written even when the run
            // returns early below.
            PPBeaconPrefs.a.a(context, false)

            // ビーコン検知停止は起動しない.
            if (!PPSdkPrefs.a.d(context)) {
                PPLogUtil.a.b("[departBeaconRun] ビーコン検知停止中のため処理終了.")
                return
            }

            if (PPSdkPrefs.a.m(context)) {
                PPBeaconManager.a.a().b(context)
                return
            }

            PPLogUtil.a.b("[departBeaconRun] ビーコンDepart判定処理実行")
            PPBeaconDetector.a.e(context)
        } catch (error: NoClassDefFoundError) {
            PPLogUtil.a.b("[PPScheduleReceiver][departBeaconRun] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][departBeaconRun] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        }
    }

}
