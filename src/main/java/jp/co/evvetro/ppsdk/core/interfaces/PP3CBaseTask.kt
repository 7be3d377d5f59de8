/*
 * Base type for a unit of work identified by a task id. It keeps a list of prerequisite task ids
 * plus a counter and a flag, which start empty, zero and false. Subclasses implement doTask, which
 * returns an Int and may throw IOException or JSONException.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Context

import java.io.IOException

import org.json.JSONException

abstract class PP3CBaseTask(taskId: String) {
    val mTaskId: String
    var mPreTasks: ArrayList<String>
    var mPreTaskNum: Int
    var mGetWorkState: Boolean

    init {
        mPreTaskNum = 0
        mGetWorkState = false
        mTaskId = taskId
        mPreTasks = ArrayList()
    }

    @Throws(IOException::class, JSONException::class)
    abstract fun doTask(context: Context): Int
}
