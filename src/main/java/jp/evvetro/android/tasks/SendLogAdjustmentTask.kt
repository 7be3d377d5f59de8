package jp.evvetro.android.tasks

import android.content.Context
import android.text.TextUtils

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

            // The send happens before the registration is cleared, so an exception in the send
            // leaves the job registered.
            PPLogSender.a(PPLogSender.a.a(context), type, 0L, null, 6, null)

            if (!TextUtils.isEmpty(type)) {
                PPLogUtil.a.b("[PPScheduleReceiver][sendLogAdjustmentAlarm] 時間調整したログ送信完了のため,登録状況をクリア: $type")

                val jobId: Int

                // "IMP" maps to job 3588 and every other non-empty type maps to job 3589.
                if ("IMP" == type) {
                    jobId = 3588
                } else {
                    jobId = 3589
                }

                PPJobPrefs.a.a(context, jobId)
            }
        } catch (error: Exception) {
            PPLogUtil.a.b("[PPScheduleReceiver][sendLogAdjustmentAlarm] : " + error.message, error)
        }
    }

}
