/*
 * Runs PPAdjustmentLogManager.a.a(context).a() once as a Runnable. Any Exception is caught and
 * only its message is logged, so the failure never reaches the thread that runs the task.
 */
package jp.evvetro.android.tasks

import android.content.Context

import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.tasks.s as PPAdjustmentLogManager

class AdjustmentLogConfirmTask(private val context: Context) : Runnable {

    override fun run() {
        try {
            PPAdjustmentLogManager.a.a(context).a()
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][confirmSendAdjustmentLog] run : " + error.message)
        }
    }

}
