/*
 * Runs PPScheduleManager.a.a(context).c() once as a Runnable, catching any Exception and logging
 * only its message so the failure stays inside the task.
 */
package jp.evvetro.android.tasks

import android.content.Context

import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.schedule.a_2 as PPScheduleManager

class CheckBatchJobTask(private val context: Context) : Runnable {

    override fun run() {
        try {
            PPScheduleManager.a.a(context).c()
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][executeCheckBatchJob] run : " + error.message)
        }
    }

}
