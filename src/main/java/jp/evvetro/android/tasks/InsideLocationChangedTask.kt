/*
 * Handles a location Intent for the inside push flow while holding a wake lock.
 * PPInsidePushManager.a.a().b() acts as a gate. It is checked before the location is read, and
 * again in finally to decide whether PPInsidePushManager.a.a().a(context) is called. A location
 * accepted by PPLocationUtil.a.b is passed with the inside push info to PPGeoPushHandler, which
 * marks the run a success. Every exit path, including the early returns, goes through finally,
 * which releases the wake lock.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.content.Intent
import android.os.PowerManager

import com.google.android.gms.location.LocationResult

import jp.evvetro.android.c.b_2 as PPLocationManager
import jp.evvetro.android.e.a.b_2 as PPErrorConverter
import jp.evvetro.android.f.i_2 as PPErrorReporter
import jp.evvetro.android.geoarea.e_2 as PPInsidePushManager
import jp.evvetro.android.j.k as PPLocationUtil
import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.j.w as PPWakeLockUtil
import jp.evvetro.android.tasks.q as PPGeoPushHandler

class InsideLocationChangedTask(private val context: Context, private val intent: Intent) : Runnable {

    override fun run() {
        // Set true only after PPGeoPushHandler returns. The finally block reads it to decide
        // whether to make the release call.
        var isLocSuccess = false
        var wakeLock: PowerManager.WakeLock? = null
        try {
            wakeLock = PPWakeLockUtil.a.a(context, PPLocationManager::class.java)
            // 位置情報に変更あり.
            if (LocationResult.hasResult(intent)) {

                if (!PPInsidePushManager.a.a().b()) {
                    PPLogUtil.a.b("[PPScheduleReceiver][インサイドプッシュ][位置情報変更イベント] リクエスト時間がクリア or リクエストから1分以上経過しているためこのイベントは無効.")
                    return
                }

                val result = LocationResult.extractResult(intent)
                val location = result.lastLocation

                PPLogUtil.a.b("[PPScheduleReceiver][インサイドプッシュ][位置情報変更イベント] location:$location")
                PPLogUtil.a.b("[PPScheduleReceiver][インサイドプッシュ][位置情報変更イベント] location Accuracy:${location.accuracy}")
                PPLogUtil.a.b("[PPScheduleReceiver][インサイドプッシュ][位置情報変更イベント] location Time:${location.time}")

                if (PPLocationUtil.a.b(context, location)) {
                    PPInsidePushManager.a.a().c()
                    // A null result throws here and lands in the Exception catch, so isLocSuccess
                    // stays false.
                    val insideInfo = PPInsidePushManager.a.a().a() ?: throw NullPointerException()

                    PPLogUtil.a.b("[PPScheduleReceiver][インサイドプッシュ][位置情報変更イベント] インサイドプッシュ情報:$insideInfo")

                    PPGeoPushHandler.a.a(context, insideInfo, location)
                    isLocSuccess = true
                    return
                }
                // A rejected location leaves isLocSuccess false, so finally calls a(context) only
                // if the gate b() has turned false by then.
                PPLogUtil.a.b("[PPScheduleReceiver][インサイドプッシュ][位置情報変更イベント] 精度が悪い or タイムスタンプが古いので無効.")
                return
            }
            PPLogUtil.a.b("[PPScheduleReceiver][インサイドプッシュ][位置情報変更イベント] location null event.")
        } catch (error: NoClassDefFoundError) {
            PPLogUtil.a.b("[PPScheduleReceiver][insidePushLocationChanged] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][insidePushLocationChanged] : " + error.message, error)
            PPErrorReporter.a(context, PPErrorConverter.a(error), null, 4, null)
        } finally {
            // For example, a run stopped at the gate above sees b() false here and calls
            // a(context). A successful run calls it whatever b() returns.
            if (isLocSuccess || !PPInsidePushManager.a.a().b()) {
                PPLogUtil.a.b("[PPScheduleReceiver][インサイドプッシュ][位置情報変更イベント] 位置情報取得 or リクエストが1分以上続いているので解除.")
                PPInsidePushManager.a.a().a(context)
            }

            // wakeLock is still null if acquiring it threw, and it is passed on as it is.
            PPWakeLockUtil.a.a(PPLocationManager::class.java, wakeLock)
        }
    }
}
