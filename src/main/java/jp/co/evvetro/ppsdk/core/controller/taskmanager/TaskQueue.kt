/*
 * Keeps registered tasks unique by mTaskId and runs them with three coroutine workers that respect
 * prerequisites. resetForRun puts tasks whose prerequisites are all unregistered into runList, and
 * every other task into pendingList with a count of its registered prerequisites. Workers call
 * takeNextTask(null) to pull ready tasks. After finishing a task, they call takeNextTask(id),
 * which decrements the dependents and promotes those that reach zero. isDone ends the workers once
 * every task has been taken or stop was called. Tasks must be added before start, because start
 * snapshots taskList.
 */
package jp.co.evvetro.ppsdk.core.controller.taskmanager

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * タスクの実行キュー
 */
internal class TaskQueue {
    // 登録済みタスク一覧。実行開始時にrunListとpendingListへ振り分ける
    val taskList = ArrayList<PP3CBaseTask>()
    // 実行可能タスク群。プリタスク完了後にpendingListから移動してきたタスクも含む
    val runList = ArrayList<PP3CBaseTask>()
    /**
     * Tasks still waiting on prerequisites, each with mPreTaskNum of them unfinished.
     */
    val pendingList = ArrayList<PP3CBaseTask>()
    private var stopped = false

    /** 取り出し済みタスク数 */
    var doneCount = 0
        /**
         * Counts tasks handed out by takeNextTask, not tasks that have finished.
         */
        private set
    /** 停止命令 */
    fun stop() {
        // Stays set until the next resetForRun clears it.
        stopped = true
        taskList.forEach {
            it.mGetWorkState = true
        }
    }

    /**
     * Snapshot of taskList.size taken in resetForRun.
     */
    var totalCount = 0
        private set

    var runId = 0
        private set

    fun logRunId() {
        val id = runId
    }

    private var jobs: List<Deferred<Unit>>? = null

    fun getJobs(): List<Deferred<Unit>>? = jobs

    fun setJobs(jobs: List<Deferred<Unit>>) {
        this.jobs = jobs
    }

    fun cancelJobs() {
        // Setting jobs to null makes a repeated call do nothing.
        jobs?.forEach { if (!it.isCompleted) it.cancel() }
        jobs = null
    }

    /**
     * タスクが完了したかどうかを返します。
     * @return true: 完了している false: 未完了
     */
    @Synchronized
    fun isDone(): Boolean {
        // For example, with 5 tasks this returns true once the fifth is taken, even while that
        // task is still running.
        return stopped || totalCount <= doneCount
    }

    fun isDoneOf(): Boolean = isDone()

    /**
     * タスクをキューの末尾に追加します。
     */
    fun addTask(task: PP3CBaseTask) {
        // An earlier task with the same mTaskId is replaced, and the new one goes to the end.
        if (taskList.size > 0) {
            val i = taskList.iterator()
            while (i.hasNext()) {
                val registered = i.next()
                if (registered.mTaskId == task.mTaskId) {
                    i.remove()
                }
            }
        }
        taskList.add(task)
    }

    fun start(context: Context, scope: CoroutineScope, runId: Int) {
        // Returns at once; the reset and the workers run inside this coroutine.
        scope.launch {
            // Workers of the last run are cancelled before the lists are reset for this one.
            cancelJobs()
            // 実行IDセット
            resetForRun(runId)
            // バックグランドで動作を実行する場合コルーチンを使う。最大稼働数は3つ
            // Three workers share this queue. takeNextTask is synchronized, so each task is taken
            // by only one worker.
            val newJobs = (0 until 3).map {
                scope.async {
                    TaskWorker(this@TaskQueue,context)
                }
            }
            setJobs(newJobs)
            logRunId()
            // Suspends until all three workers have left their loops.
            getJobs()?.awaitAll()
            logRunId()
        }
    }

    //　次の実行タスク をタスクリストから取得。taskId 指定時は完了したタスクとして待機中タスクへ反映する
    @Synchronized
    fun takeNextTask(taskId: String?): PP3CBaseTask? {
        // After stop, completion reports are ignored too, so no pending task is promoted.
        if(stopped) return null

        var task: PP3CBaseTask? = null
        if (taskId != null) {
            // 指定されたtaskIDがプリタスクとして登録されていたら数を減らし、0になったものは実行リストへ移す
            if (pendingList.size > 0) {
                val it1 = pendingList.iterator()
                while (it1.hasNext()) {
                    val preTask = it1.next()
                    // The break means a single completion lowers a pending task's count at most
                    // once.
                    val it = preTask.mPreTasks.iterator()
                    while (it.hasNext()) {
                        if (it.next() == taskId) {
                            preTask.mPreTaskNum -= 1
                            break
                        }
                    }
                    // For example, C with prerequisites [A, B], both registered, starts at 2. A's
                    // completion lowers it to 1, and B's lowers it to 0, which appends C to
                    // runList.
                    if (preTask.mPreTaskNum == 0) {
                        runList.add(preTask)
                        it1.remove()
                    }
                }
            }
        } else {
            // runListから次の実行タスクを取り出す
            if (runList.size > 0) {
                // Tasks are taken first in, first out.
                task = runList[0]
                runList.removeAt(0)
                doneCount ++
            }
        }
        return task
    }

    // タスクの実行順序は、個々のタスクのプリタスクが持っているIDの、現在のtaskListにあるIDとの一致する数で管理する
    fun resetForRun(runId: Int){
        synchronized(this) {
            totalCount = taskList.size
            doneCount = 0
            runList.clear()
            pendingList.clear()
            stopped = false

            // ID セット
            this.runId = runId

            // runか、まだpendingかを振り分ける
            taskList.forEach {
                if (it.mPreTasks.size != 0) {
                    // Counted afresh each run, whatever a stopped run left.
                    it.mPreTaskNum = 0
                    it.mPreTasks.forEach { preTaskId ->
                        var hit = false
                        // Only prerequisites registered in taskList are counted. An unregistered
                        // id is ignored, so a task whose prerequisites are all unregistered goes
                        // straight to runList.
                        for (j in taskList) {
                            if(j.mTaskId == preTaskId) {
                                hit = true
                                break
                            }
                        }
                        if (hit) {
                            it.mPreTaskNum ++
                        }
                    }
                    // pre task が1つ以上同時に先行実行されるタスクがはあればペンディングへ加える
                    if (it.mPreTaskNum > 0) {
                        pendingList.add(it)
                    } else {
                        // pre task が1が存在しないものは実行リストに加える
                        it.mPreTaskNum = 0
                        runList.add(it)
                    }
                } else {
                    // pre taskがないものは実行リストに加える
                    it.mPreTaskNum = 0
                    runList.add(it)
                }
            }
        }
    }
}
