/*
 * Handles a location update Intent from the receiver. When the PPSdkPrefs checks pass and the
 * Intent carries a LocationResult, the last location is passed in turn to PPLocationUtil.a.a, the
 * PPGeoAreaDetector's b and PPGeoDetectUtil.a.a. A wake lock is held only around that path and is
 * released in finally. Failures are logged and reported.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.content.Intent
import android.os.PowerManager

import com.google.android.gms.location.LocationResult

import jp.evvetro.android.c.b_2 as PPLocationManager
import jp.evvetro.android.e.a.b_2 as PPErrorConverter
import jp.evvetro.android.f.i_2 as PPErrorReporter
import jp.evvetro.android.geoarea.d_2 as PPGeoAreaDetector
import jp.evvetro.android.j.a.i_2 as PPSdkPrefs
import jp.evvetro.android.j.i_2 as PPGeoDetectUtil
import jp.evvetro.android.j.k as PPLocationUtil
import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.j.w as PPWakeLockUtil

class LocationChangedTask(private val context: Context, private val intent: Intent) : Runnable {

    override fun run() {
        var wakeLock: PowerManager.WakeLock? = null
        try {
            // Returns before any wake lock is taken when l is true or a is false. In that case
            // finally passes a null wakeLock.
            if (PPSdkPrefs.a.l(context) || !PPSdkPrefs.a.a(context)) {
                return
            }

            // 位置情報に変更あり.
            if (LocationResult.hasResult(intent)) {
                // Acquired only after hasResult, so events without a result never hold a wake
                // lock.
                wakeLock = PPWakeLockUtil.a.a(context, PPLocationManager::class.java)

                val result = LocationResult.extractResult(intent)
                val location = result.lastLocation

                PPLogUtil.a.b("[PPScheduleReceiver][位置情報変更イベント] location:$location")

                // All three consumers receive the same lastLocation object, in this order.
                PPLocationUtil.a.a(context, location)

                val geoAreaDetector = PPGeoAreaDetector.a.a(context)
                geoAreaDetector.b(location)

                PPGeoDetectUtil.a.a(context, location)
                return
            }
            PPLogUtil.a.b("[PPScheduleReceiver][位置情報変更イベント] location null event.")
        } catch (error: NoClassDefFoundError) {
            PPLogUtil.a.b("[PPScheduleReceiver][locationChanged] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][locationChanged] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        } finally {
            PPWakeLockUtil.a.a(PPLocationManager::class.java, wakeLock)
        }
    }
}
