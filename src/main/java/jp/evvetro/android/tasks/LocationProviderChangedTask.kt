/*
 * Reacts to a change in location provider state, with PPLocationUtil.a.j picking the branch. When
 * j is true, the location from PPLocationUtil.a.b goes to PPGeoPushHandler if g is set, and
 * PPLocationUtil.a.d runs in any case. When j is false, PPGeoDetectUtil and PPGeoAreaDetector are
 * called if g is set, and PPGeoFenceManager's b runs in any case. The wake lock covers the whole
 * run and is released in finally.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.os.PowerManager

import jp.evvetro.android.c.b_2 as PPLocationManager
import jp.evvetro.android.e.a.b_2 as PPErrorConverter
import jp.evvetro.android.f.i_2 as PPErrorReporter
import jp.evvetro.android.geoarea.d_2 as PPGeoAreaDetector
import jp.evvetro.android.geoarea.g_2 as PPGeoFenceManager
import jp.evvetro.android.j.a.i_2 as PPSdkPrefs
import jp.evvetro.android.j.i_2 as PPGeoDetectUtil
import jp.evvetro.android.j.k as PPLocationUtil
import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.j.w as PPWakeLockUtil
import jp.evvetro.android.tasks.q as PPGeoPushHandler

class LocationProviderChangedTask(private val context: Context) : Runnable {

    override fun run() {
        var wakeLock: PowerManager.WakeLock? = null
        try {
            // Taken before the PPSdkPrefs check, unlike in LocationChangedTask, so even an early
            // return acquires the lock and then releases it.
            wakeLock = PPWakeLockUtil.a.a(context, PPLocationManager::class.java)

            if (PPSdkPrefs.a.l(context) || !PPSdkPrefs.a.a(context)) {
                return
            }

            if (PPLocationUtil.a.j(context)) {
                // プロバイダ有効.
                PPLogUtil.a.b("[PPScheduleReceiver][locationProviderChanged]プロバイダ有効.")
                if (PPSdkPrefs.a.g(context)) {
                    PPLogUtil.a.b("[PPScheduleReceiver][locationProviderChanged]ジオ起動中.")
                    val location = PPLocationUtil.a.b(context)
                    PPGeoPushHandler.a.a(context, location)
                }
                // Outside the g check, so it runs whenever j is true.
                PPLocationUtil.a.d(context)
            } else {
                // プロバイダ無効.
                PPLogUtil.a.b("[PPScheduleReceiver][locationProviderChanged]プロバイダ無効.")
                if (PPSdkPrefs.a.g(context)) {
                    PPLogUtil.a.b("[PPScheduleReceiver][locationProviderChanged]ジオ起動中.")
                    PPGeoDetectUtil.a.b(context)
                    PPGeoAreaDetector.a.a(context).b()
                }
                // Also outside the g check, so it runs whenever j is false.
                PPGeoFenceManager.a.a(context).b()
            }
        } catch (error: NoClassDefFoundError) {
            PPLogUtil.a.b("[PPScheduleReceiver][locationProviderChanged] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][locationProviderChanged] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        } finally {
            PPWakeLockUtil.a.a(PPLocationManager::class.java, wakeLock)
        }
    }

}
