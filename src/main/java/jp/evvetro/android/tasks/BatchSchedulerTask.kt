/*
 * Runs PPBatchScheduler.a.a(context).a() once as a Runnable. An Exception is logged with its
 * message and throwable and goes no further, so the executor that runs the task never sees it.
 */
package jp.evvetro.android.tasks

import android.content.Context

import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.tasks.d_2 as PPBatchScheduler

class BatchSchedulerTask(private val context: Context) : Runnable {

    override fun run() {
        try {
            PPBatchScheduler.a.a(context).a()
        } catch (e: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][executeBatchScheduler] : " + e.message, e)
        }
    }

}
