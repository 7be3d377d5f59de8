/*
 * Routes tasks to a foreground or a background TaskQueue and reacts to SDK state changes read from
 * sdkContext. The first switch into WORK, LOADING or REMOTE_STOP schedules two entries on
 * appTasks. A later STOP stops both queues and cancels everything scheduled. The started flag
 * makes repeated states of the same kind do nothing, and @Synchronized on updateState keeps that
 * check-and-set atomic. Each construction publishes itself as the companion's instance.
 */
package jp.co.evvetro.ppsdk.core.controller.taskmanager

import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF

/**
 * SDKの状態に応じてタスクを制御するクラス
 */
internal class TaskManager(private val sdkContext: PP3CSDKContextIF) : PP3CTaskManagerIF {
    // タスク実行開始済みフラグ
    private var started = false

    companion object {

        /**
         * Holds the most recently constructed TaskManager, because every init overwrites it.
         */
        private var instance: TaskManager? = null

        fun getInstance(): TaskManager? {
            return instance
        }

        object TaskManagerAccessor {
            /**
             * The !! throws NullPointerException if no TaskManager has been constructed yet.
             */
            fun getTaskManager() = TaskManager.getInstance()!!
        }
    }

    init {
        instance = this
    }

    private val appTasks: JobScheduler = JobScheduler(sdkContext.applicationContext)
    val foregroundQueue = TaskQueue()
    val backgroundQueue = TaskQueue()

    // 状態切り替えによるジョブの開始停止指示を行う。
    @Synchronized
    override fun updateState(sdkThread: HandlerThread) {
        // SDKの状態に応じてTaskQueueへの命令
        val newState = sdkContext.ppsdkStateAccessor.pPSdkState

        when(newState) {
            //　開始
            PP3CPPSdkState.WORK,
            PP3CPPSdkState.LOADING,
            PP3CPPSdkState.REMOTE_STOP -> {
                // For example, LOADING followed by WORK schedules only once, on LOADING.
                if (started) return
                started = true
                appTasks.schedule(1000)
                appTasks.schedule(1001)
            }
            //　停止
            PP3CPPSdkState.STOP -> {
                if (!started) return
                started = false

                // Stopping the queues makes takeNextTask return null and isDone return true, so
                // running workers wind down.
                foregroundQueue.stop()
                backgroundQueue.stop()
                appTasks.cancelAll()
            }
            else -> {
                // do nothing
            }

        }
    }

    /**
     * Unlike updateState, this is not synchronized.
     */
    override fun addTask(task: PP3CBaseTask, isForeground: Boolean) {
        val queue = if (isForeground) {
            foregroundQueue
        } else {
            backgroundQueue
        }
        queue.addTask(task)
    }
}
