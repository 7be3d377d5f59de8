/*
 * Runs PPDetectCountManager.a.a(context).g() and logs whatever it returns. There is no try/catch,
 * so an exception propagates to the executor running the task.
 */
package jp.evvetro.android.tasks

import android.content.Context

import jp.evvetro.android.j.l as PPLogUtil
import jp.evvetro.android.tasks.b_2 as PPDetectCountManager

class ResetDetectCountTask(private val context: Context) : Runnable {

    override fun run() {
        val result = PPDetectCountManager.a.a(context).g()
        PPLogUtil.a.b("[PPScheduleReceiver][resetDetectCountAction] result : $result")
    }

}
