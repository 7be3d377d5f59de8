/*
 * Runs as the loop of each of the three workers that TaskQueue.start launches. It takes the next
 * ready task, logs its start, runs doTask and logs the end with its result. It then reports the
 * task id back, so that dependent tasks can become ready. When nothing is ready, it exits if the
 * queue is done, and otherwise polls again after one second.
 */
package jp.co.evvetro.ppsdk.core.controller.taskmanager

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.ids.PP3CSDKController
import jp.co.evvetro.ppsdk.core.debuglog.DebugLogGenerator
import kotlinx.coroutines.delay

/**
 * キューからタスクを順次取り出して実行するワーカー
 */
internal suspend fun TaskWorker(queue: TaskQueue, context: Context) {
    try{
        try {
            queue.logRunId()
            var task: PP3CBaseTask?
            var isDone = false
            while (!isDone) {
                task = queue.takeNextTask(null)
                if (task != null) {
                    queue.logRunId()
                    // 開始ログ
                    val logGenerator = PP3CSDKController.getInstance(context).mSdkContext.debugLogGenerator as DebugLogGenerator
                    val startMsg = "タスク 実行開始 TaskID:${task.mTaskId}"
                    logGenerator.generateDebugLog("debug", startMsg, null)
                    try{
                        val execRet = task.doTask(context)
                        queue.logRunId()
                        // 終了ログ
                        val logGenerator = PP3CSDKController.getInstance(context).mSdkContext.debugLogGenerator as DebugLogGenerator
                        val endMsg = "タスク 実行終了 TaskID:${task.mTaskId}, 実行結果:${execRet}"
                        logGenerator.generateDebugLog("debug", endMsg, null)
                    }catch (e: Exception){
                        queue.logRunId()
                    }
                    // Runs even when doTask threw, so dependents are released either way.
                    queue.takeNextTask(task.mTaskId)
                } else {
                    // An empty runList with the queue not done means that tasks are pending or
                    // still held by other workers. For example, 3 of 5 taken with 2 pending leads
                    // to a wait.
                    if (queue.isDoneOf()) {
                        isDone = true
                        break
                    }else{
                        delay(1000)
                    }
                }
            }
        } catch (e: Exception) {
            queue.logRunId()
        }
    }finally {
        queue.logRunId()
    }
}
