package jp.co.evvetro.ppsdk.core.controller.taskmanager

import android.content.Context
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import jp.co.evvetro.ppsdk.core.ids.PP3CSDKController
import jp.co.evvetro.ppsdk.core.storage.SharedPrefsAccessor
import jp.co.evvetro.ppsdk.core.util.AppUtil
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class PP3CJobWorkerJobWorker(private val context: Context, workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {

    companion object {
        // Serializes updates of the stored job history across all worker instances
        private val mutex = Mutex()

        val historyLock = Any()
        val workLock = Any()

        var jobId: Long = 0
        var jobTime: Long = 0
    }

    // Appends this run to the debug job history kept in shared preferences
    private suspend fun recordJobHistory(context: Context, jobId: Int) {
        // The lock is shared by every worker and is released in the finally block, so a failed
        // read or write never leaves it held.
        mutex.lock()
        try {
            val prevHistoryJSONArrayString: String? =
                (PP3CSDKController.getInstance(context).mSdkContext.sharePreferenceAccessor as SharedPrefsAccessor)
                    .getString("debug.pp3c_debug_job_history_info_key", null)
            // TextUtils.isEmpty treats both null and "" as no history, so the first run starts a
            // fresh array. A malformed stored string makes JSONArray throw, and the catch below
            // skips the write for that run.
            val historyJSONArray = if (!TextUtils.isEmpty(prevHistoryJSONArrayString)) {
                JSONArray(prevHistoryJSONArrayString)
            } else {
                JSONArray()
            }

            val historyJSONObj = JSONObject()
            // jobId is the job type this worker was scheduled with.
            historyJSONObj.put("jobId", jobId)
            historyJSONObj.put("isNetwork", AppUtil.isNetworkConnected(context))
            historyJSONObj.put("jobTime", System.currentTimeMillis())
            historyJSONArray.put(historyJSONObj)

            (PP3CSDKController.getInstance(context).mSdkContext.sharePreferenceAccessor as SharedPrefsAccessor)
                .putString(
                    "debug.pp3c_debug_job_history_info_key",
                    historyJSONArray.toString()
                )

        } catch (e: Exception) {
            // The debug history is best-effort; failures are ignored
        } finally {
            mutex.unlock()
        }
    }

    /**
     * coroutineScope returns only after the launched child finishes, so the history write
     * completes before the result reaches WorkManager. Errors inside recordJobHistory are caught
     * there and never reach this catch.
     */
    override suspend fun doWork(): Result = coroutineScope {
        try {
            // Record the job history in a child coroutine
            launch { recordJobHistory(context, inputData.getInt("JOB_ID", 0)) }
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
