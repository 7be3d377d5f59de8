/*
 * Calls PPBatchScheduler.a.a with the context and a Date taken when the task runs, not when it was
 * queued. Any Exception is only logged.
 */
package jp.evvetro.android.tasks

import android.content.Context

import java.util.Date

import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.tasks.d_2 as PPBatchScheduler

class UpdateBatchAlarmTask(private val context: Context) : Runnable {

    override fun run() {
        try {
            // アラーム登録処理を実行.
            PPBatchScheduler.a.a(context, Date())
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][updateBatchAlarm] : " + error.message, error)
        }

    }

}
