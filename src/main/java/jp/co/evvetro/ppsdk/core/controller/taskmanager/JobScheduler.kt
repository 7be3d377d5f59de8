/*
 * Schedules PP3CJobWorkerJobWorker to repeat every 15 minutes under one unique WorkManager name
 * per job type, with a network constraint chosen by the type, and cancels those works by name.
 */
package jp.co.evvetro.ppsdk.core.controller.taskmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit

class JobScheduler(private val context: Context) {

    private val workIdToJobId = LinkedHashMap<UUID, Int>()

    /**
     * Any type other than 1000 or 1001 returns before anything is built or enqueued.
     */
    fun schedule(jobType: Int) {
        // 1000: needs a network connection, 1001: runs without one
        val networkType = when (jobType) {
            1000 -> NetworkType.CONNECTED
            1001 -> NetworkType.NOT_REQUIRED
            else -> return
        }
        val constraints = Constraints.Builder().apply {
            setRequiredNetworkType(networkType)
        }.build()

        // Interval and flex are both 15 minutes; the type is passed as JOB_ID, which the worker
        // reads back.
        val backgroundWorkRequest: PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(
                PP3CJobWorkerJobWorker::class.java,
                15, TimeUnit.MINUTES, 15, TimeUnit.MINUTES
            )
                .setInputData(Data.Builder().putInt("JOB_ID", jobType).build())
                .setConstraints(constraints)
                .build()

        // KEEP leaves an enqueued work of the same name in place, so repeated calls don't restart
        // its schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "TAG_" + jobType,
            ExistingPeriodicWorkPolicy.KEEP,
            backgroundWorkRequest
        )

        workIdToJobId[backgroundWorkRequest.id] = jobType
    }

    /**
     * Cancels the two unique works scheduled here; the app's own WorkManager jobs go on.
     */
    fun cancelAll() {
        // These names must match the "TAG_" + jobType names built in schedule.
        WorkManager.getInstance(context).cancelUniqueWork("TAG_1000")
        WorkManager.getInstance(context).cancelUniqueWork("TAG_1001")
    }
}
