/*
 * Holds a wake lock keyed on the PPS3ListManager class while it calls PPS3ListManager's b and then
 * PPScheduleManager's d, logging d's result. An Exception is logged, and finally releases the lock
 * on every path.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.os.PowerManager

import jp.evvetro.android.g.a_2 as PPS3ListManager
import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.j.w as PPWakeLockUtil
import jp.evvetro.android.schedule.a_2 as PPScheduleManager

class S3ListPeriodicGetTask(private val context: Context) : Runnable {

    override fun run() {
        var wakeLock: PowerManager.WakeLock? = null
        try {
            wakeLock = PPWakeLockUtil.a.a(context, PPS3ListManager::class.java)

            PPS3ListManager.a.a(context).b()
            val result = PPScheduleManager.a.a(context).d()

            PPLogUtil.a.b("[PPScheduleReceiver][executeS3ListPeriodicGetAction] result : $result")
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][executeS3ListPeriodicGetAction] : " + error.message, error)
        } finally {
            // wakeLock is null if acquiring it threw, and it is passed unchanged.
            PPWakeLockUtil.a.a(PPS3ListManager::class.java, wakeLock)
        }
    }

}
