/*
 * Handles a log adjustment alarm for one log type. Unless PPSdkPrefs.a.l is true, it calls
 * PPLogSender with the type. It then clears the stored job entry through PPJobPrefs.a.a, using the
 * job id chosen from the type. Exceptions are only logged.
 */
package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils

import jp.evvetro.android.schedule.PPJobService

import jp.evvetro.android.f.j_2 as PPLogSender
import jp.evvetro.android.j.a.i_2 as PPSdkPrefs
import jp.evvetro.android.j.a.j_2 as PPJobPrefs
import jp.evvetro.android.j.l as PPLogUtil

class SendLogAdjustmentTask(private val context: Context, private val type: String) : Runnable {

    override fun run() {
        try {
            // SDKが起動できない場合は処理しない.
            if (PPSdkPrefs.a.l(context)) {
                return
            }

            // The type goes to PPLogSender even when empty. Only the clearing step below requires
            // a non-empty type.
            PPLogSender.a(PPLogSender.a.a(context), type, 0L, null, 6, null)

            if (!TextUtils.isEmpty(type)) {
                PPLogUtil.a.b("[PPScheduleReceiver][sendLogAdjustmentAlarm] 時間調整したログ送信完了のため,登録状況をクリア: $type")

                val jobId: Int

                // "IMP" maps to the impression job and every other non-empty type to the click job.
                if ("IMP" == type) {
                    jobId = PPJobService.PP_JOB_ID_LOG_ADJUSTMENT_IMP
                } else {
                    jobId = PPJobService.PP_JOB_ID_LOG_ADJUSTMENT_CLICK
                }

                // Runs only after the send call returns, so a throw from PPLogSender skips the
                // clearing.
                PPJobPrefs.a.a(context, jobId)
            }
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][sendLogAdjustmentAlarm] : " + error.message, error)
        }
    }

}
